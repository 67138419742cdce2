/*
 * Keeps one application package deployed in launcher-inf/versions/work and runs it through its own
 * class loader, choosing what to deploy by comparing the deployed version with the single embedded
 * package and with versions listed by an update site. main loads the XML configuration first, then
 * initialize creates the folders, queues a first start or deploy command, binds named socket
 * dispatchers and starts the worker threads. Every start, stop, restart, deploy and terminate runs
 * on one command-executor thread, in queue order; the repository monitor, the optional
 * auto-updater and the running application's context only post commands or read state. The current
 * instance and version are guarded by versionShiftLock, and the cached repository-info.xml by
 * repositoryFileLock.
 */
package br.com.meldaria.applauncher;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.sql.Driver;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * <p><b>Bootstrap do AppLauncher</b></p>
 *
 */
public class Boot {
    /**
     * Filled only by loadConfig, which must run before initialize because folder, version and
     * update logic all read it; prop holds the optional config-file properties and is empty when
     * that file is absent.
     */
    private Config cfg;
    /**
     * Built from the version-update and release-update tags, both defaulting to manual; AUTO on
     * either one makes initialize start the auto-updater thread.
     */
    private UpdatePolicy versionUpdatePolicy;
    private UpdatePolicy releaseUpdatePolicy;
    /**
     * Holds the deployed lib contents, the copied app-meta.properties and exactly one
     * "<version>.deployed" flag file; every entry in it becomes a class-path URL of the
     * application class loader.
     */
    private File workFolder;
    private File versionsFolder;
    /**
     * Must contain exactly one package file when not in dev mode; that file is never deleted after
     * a deploy.
     */
    private File embeddedFolder;
    /**
     * Receives downloaded packages, named by download time and marked deleteOnExit.
     */
    private File deployTempFolder;
    /**
     * Set when an instance starts and cleared when it stops; read without the lock by the context
     * and the auto-updater, so it is atomic.
     */
    private AtomicReference<VersionInfo> currentVersion = new AtomicReference<VersionInfo>();
    /**
     * Read and written only inside doWithVersionShiftLock.
     */
    private ApplicationInstance currentInstance;
    private String[] cmdArgs;
    private Thread tCommand;
    private CommandExecutor commandExecutor;
    /**
     * Reentrant, so getVersionsFromRepository, which takes this lock itself, can be called from
     * inside doWithRepositoryLock as update() does.
     */
    private Lock repositoryFileLock = new ReentrantLock();
    /** Protege a versão corrente e a instância ativa */
    private Lock versionShiftLock = new ReentrantLock();
    private boolean devMode;
    /**
     * Filled once by startSocketBind before any other thread is started, then only read; keys are
     * the names taken from the applauncher.socket.<name> properties, kept in their original case.
     */
    private Map<String, SocketDispacher> boundSockets = new HashMap<String, SocketDispacher>();
    private static Logger log = Logger.getLogger(Boot.class);

    /**
     * The order is required: args and dev mode must be set before loadConfig and initialize use
     * them, and loadConfig also configures log4j before anything else logs.
     */
    public static void main(String[] args) throws Exception {
        Boot boot = new Boot();
        boot.cmdArgs = args;
        // Boolean.getBoolean reads the system property, so dev mode is on only when
        // applauncher.devmode is the text true (any case).
        boot.devMode = Boolean.getBoolean("applauncher.devmode");
        boot.loadConfig();
        boot.initialize();
    }

    /**
     * Runs r on the calling thread; because the lock is reentrant, nested calls from the same
     * thread do not block.
     */
    private void doWithVersionShiftLock(Runnable r) {
        try {
            versionShiftLock.lock();
            r.run();
        } finally {
            versionShiftLock.unlock();
        }
    }

    private void initialize() throws Exception {
        log.info("Initializing AppLauncher");
        // Must run first: the warm-up decision, downloads and deploys all use the folders it sets.
        this.createFolders();

        // Created before installWarmUpPackage so the first command can be queued; the command sits
        // in the queue until the executor thread starts below.
        commandExecutor = new CommandExecutor();

        //Instalação do pacote entre os arquivos 'embarcados' ou 'auto-upgrades' do repositório/update-site
        installWarmUpPackage();

        //Registra os 'socket-dispacher's' se houver algum configurado no 'config-file'
        startSocketBind();

        //Inicia o executor de comandos
        tCommand = new Thread(commandExecutor, "AppLauncher: Command executor");
        // Non-daemon, so this thread keeps the VM alive after main returns.
        tCommand.setDaemon(false);
        tCommand.start();

        //Inicia o monitor de repositório de versões
        Thread tMonitor = new Thread(new RepositoryMonitor(), "AppLauncher: Versions repository monitor");
        // Daemon, so it never keeps the VM running by itself.
        tMonitor.setDaemon(true);
        tMonitor.start();

        //Inicia o updater automatico, caso alguma política de auto-update esteja ativa
        if (versionUpdatePolicy.getType() == UpdatePolicy.AUTO || releaseUpdatePolicy.getType() == UpdatePolicy.AUTO) {
            Thread tAutoUpdate = new Thread(new AutomaticVersionUpdater(), "AppLauncher: Auto-updater");
            tAutoUpdate.setDaemon(true);
            tAutoUpdate.start();
        }

    }

    /**
     * Joins the update site and the prop-file attribute with a slash; with update site S and
     * prop-file repo.xml the result is S/repo.xml, and with the empty default prop-file it is S
     * alone.
     */
    private String getRepositoryUrl() {
        StringBuilder url = new StringBuilder();
        url.append(cfg.updateSite);
        if (cfg.updateFile != null && cfg.updateFile.length() > 0) {
            url.append("/");
            url.append(cfg.updateFile);
        }
        return url.toString();
    }

    private void startSocketBind() {
        // find(), not matches(), so any property name that contains applauncher.socket.<word>
        // counts, in any letter case; for a property applauncher.socket.admin=9000, group 1 gives
        // the name admin and the value gives port 9000.
        Pattern regex = Pattern.compile("applauncher\\.socket\\.(\\w+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        for (String pName : cfg.prop.stringPropertyNames()) {
            Matcher m = regex.matcher(pName);
            if (m.find()) {
                String bindName = m.group(1).trim();
                // The value must be a plain integer; anything else makes Integer.parseInt throw
                // NumberFormatException out of initialize.
                int port = Integer.parseInt((String) cfg.prop.get(pName));
                log.info("Starting socket dispatcher on port " + port + " with name '" + bindName + "' ...");
                boundSockets.put(bindName, SocketDispacher.start(port));
            }
        }
    }

    /**
     * <p><b>Prioridades de comparação</b></p>
     * <p>A partir da versão corrente implantada (caso exista em workFolder):</p>
     * <ol>
     * <li>e auto-update manual ou sem versão na folder workFolder, verifica com embedded</li>
     * <li>se repositório update-site e auto-update ativo busca no repositório</li>
     * <li>comparando repositório com workFolder atual, caso encontre versão compatível, faz download
     * e deploy</li>
     * <li>caso não tenha encontrado repositório, faz comparação da workFolder com embedded</li>
     * <li>caso encontre versão compatível faz deploy</li>
     * </ol>
     * <p>Os passos acima são possíveis quando 'applauncher.devmode' é falso. Quando esta opção é
     * verdadeira, o app-launcher apenas inicia a aplicação.</p>
     * <p>Quando devmode = verdadeiro, usa a versão definida na chave 'dev.version' do 'config-file'
     * (applauncher.properties).</p>
     * @throws Exception em caso de qualquer erro
     */
    private void installWarmUpPackage() throws Exception {
        // Defaults used in dev mode: a start command with no payload, which runs the bootstrap
        // class from the launcher's own class loader.
        File packageToDeploy = null;
        String cName = "start";
        boolean deleteOnFinish = true;

        if (!devMode) {
            // A non-empty work folder with a flag file counts as a completed deploy; a flag is
            // written only at the end of deployPackage.
            if (!FileSystemUtils.folderIsEmpty(workFolder) && deployIsCompleted()) {
                VersionInfo deployedVersionInfo = getDeployedVersion();
                // The repository is tried first, and only under an AUTO policy; a returned file is
                // a fresh download, so it keeps deleteOnFinish true.
                packageToDeploy = getNewSuitableVersionForAutoUpdate(deployedVersionInfo);
                if (packageToDeploy != null) {
                    cName = "deploy";
                } else {
                    File embeddedPackage = getEmbeddedPackage();
                    VersionInfo embeddedVersionInfo = getVersionInfoFromPackage(embeddedPackage);
                    // Embedded wins only if it is newer: a higher version part, or an equal
                    // version part with a higher release. With release group 3, embedded fields
                    // [1,2,5] against deployed [1,2,3] give compVersion 0 and compRelease 2, so
                    // the embedded package is redeployed.
                    int compVersion = embeddedVersionInfo.compareVersion(deployedVersionInfo);
                    int compRelease = embeddedVersionInfo.compareRelease(deployedVersionInfo);
                    if (compVersion > 0 || (compVersion == 0 && compRelease > 0)) {
                        packageToDeploy = embeddedPackage;
                        cName = "deploy";
                        // The embedded package must survive the deploy so it stays available for
                        // later comparisons and redeploys.
                        deleteOnFinish = false;
                    }
                }
            } else {
                // An empty work folder, or one without a flag because a deploy was interrupted, is
                // always redeployed: a newer repository version if the policy allows one,
                // otherwise the embedded package.
                File embeddedPackage = getEmbeddedPackage();
                VersionInfo embeddedVersionInfo = getVersionInfoFromPackage(embeddedPackage);
                packageToDeploy = getNewSuitableVersionForAutoUpdate(embeddedVersionInfo);
                if (packageToDeploy == null) {
                    packageToDeploy = embeddedPackage;
                    deleteOnFinish = false;
                }
                cName = "deploy";
            }
        }

        // The command is only queued here; the deploy or start happens later on the executor
        // thread.
        Command c = new Command(cName);
        c.payload = packageToDeploy;
        c.deleteOnFinish = deleteOnFinish;
        commandExecutor.post(c);
    }

    /**
     * <p>Verifica no repositório uma versão nova que seja compatível com a política de auto-update.</p>
     * @param compareVersion versão alvo
     * @return File do arquivo baixado ou null caso não encontre nenhuma versão nova
     */
    private File getNewSuitableVersionForAutoUpdate(VersionInfo compareVersion) {
        try {
            RepositoryVersion rv = null;
            // The version policy is checked first, and the release policy only when the first
            // check found nothing, so a newer version is chosen before a newer release of the same
            // version.
            if (versionUpdatePolicy.getType() == UpdatePolicy.AUTO) {
                rv = getSuitableVersionFromRepository(compareVersion, RepositoryVersion.Type.VERSION);
            }
            if (rv == null && releaseUpdatePolicy.getType() == UpdatePolicy.AUTO) {
                rv = getSuitableVersionFromRepository(compareVersion, RepositoryVersion.Type.RELEASE);
            }
            if (rv == null) {
                return null;
            }
            return downloadPackage(rv.filePath);
        } catch (Exception e) {
            log.info("Error getting new version: " + e.getMessage());
            return null;
        }
    }

    /** Retorna a versão do deploy corrente */
    private VersionInfo getDeployedVersion() throws Exception {
        // In dev mode nothing is read from disk; the version comes from the dev.version property
        // of the config-file and must match version-regex.
        if (devMode) {
            if (cfg.prop.get("dev.version") == null) {
                ErrorUtils.runtime("In DEV_MODE, config-file must have a property 'dev.version' defined");
            }
            return VersionInfo.build((String) cfg.prop.get("dev.version"), cfg.versionRegex, cfg.releaseStartGroup);
        }

        File flagFile = getDeployedFlagFile();
        String result = null;
        if (flagFile != null) {
            // The version text is the flag name without its suffix: a flag named 1.2.5.deployed
            // yields 1.2.5.
            result = flagFile.getName().replaceAll("\\.deployed", "");
        }
        return result == null ? null : VersionInfo.build(result, cfg.versionRegex, cfg.releaseStartGroup);
    }

    private File getDeployedFlagFile() throws Exception {
        // listFiles returns null when workFolder is not a readable directory; that case is treated
        // the same as no flag.
        File[] vf = workFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".deployed");
            }
        });
        if (vf != null) {
            if (vf.length > 0) {
                // Only one deployed version may exist at a time; two or more flags are reported as
                // an error.
                if (vf.length > 1) { ErrorUtils.runtime("More than one deployed flag file: " + vf.length); }
                return vf[0];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /** Procura repositório por versão compatível */
    private RepositoryVersion getSuitableVersionFromRepository(VersionInfo curVersion, int type) throws Exception {
        // The list is sorted with the highest version part first, so the first match for VERSION
        // is the newest version; for RELEASE the first entry with the same version part and a
        // higher release is taken, in file order within that version.
        for (RepositoryVersion rv : getVersionsFromRepository()) {
            VersionInfo repVersion = VersionInfo.build(rv.version, cfg.versionRegex, cfg.releaseStartGroup);
            // Negative when the repository entry is newer. With current 1.2.3 and release group 3,
            // an entry 1.3.0 gives a negative result and is taken for VERSION or BOTH; 1.2.7 gives
            // 0 with a negative release comparison and is taken for RELEASE or BOTH.
            int versionCompare = curVersion.compareVersion(repVersion);
            if (versionCompare < 0 && (type == RepositoryVersion.Type.VERSION || type == RepositoryVersion.Type.BOTH)) {
                return rv;
            } else if (versionCompare == 0 && curVersion.compareRelease(repVersion) < 0
                && (type == RepositoryVersion.Type.RELEASE || type == RepositoryVersion.Type.BOTH)) {
                return rv;
            }
        }

        return null;
    }

    /** Usa FileDownloader (download) */
    private File downloadPackage(String pathToFile) throws Exception {
        // The target file is created in deployTempFolder before the download so a failed download
        // leaves no stray file outside the temp area.
        File pack = createDownloadTempPackage();
        this.downloadFile(pathToFile, pack);
        return pack;
    }

    private File createDownloadTempPackage() {
        File pack = new File(deployTempFolder, "downloaded_pack_" + System.currentTimeMillis());
        pack.deleteOnExit();
        return pack;
    }

    /** Usa FileDownloader (download) */
    private void downloadFile(String pathTofile, File destFile) throws Exception {
        try {
            String url = null;
            // Absolute http, https and file paths from the repository are used as given; any other
            // path is taken as relative to the update site.
            if (pathTofile.startsWith("http://") || pathTofile.startsWith("https://") || pathTofile.startsWith("file://")) {
                url = pathTofile;
            } else {
                url = cfg.updateSite + "/" + pathTofile;
            }
            FileDownloader.download(url, new FileDownloader.Consumer() {
                public void dataReceived(InputStream in) throws Exception {
                    FileSystemUtils.writeToFile(destFile, in);
                }
            });
        } catch (Exception e) {
            // Every download failure is reported again under the #APPL-DOWNLOAD_ERROR prefix with
            // the original message.
            ErrorUtils.runtime("#APPL-DOWNLOAD_ERROR: " + e.getMessage());
        }
    }

    /** Garante exclusividade de acesso ao arquivo de repositório */
    private void doWithRepositoryLock(Runnable r) {
        // Serializes every read, download and delete of repository-info.xml among the monitor, the
        // auto-updater, startup and context calls.
        try {
            repositoryFileLock.lock();
            r.run();
        } finally {
            repositoryFileLock.unlock();
        }
    }

    private VersionInfo getVersionInfoFromPackage(File f) throws Exception {
        // Reads app-meta.properties straight from the zip without extracting it, so checking the
        // embedded version is cheap.
        Properties p = getPackageMetaProperties(f);
        String vText = p.getProperty("version");
        return VersionInfo.build(vText, cfg.versionRegex, cfg.releaseStartGroup);
    }

    /** O deploy não foi completado se não tiver a flag deployed */
    private boolean deployIsCompleted() throws Exception {
        return getDeployedFlagFile() != null;
    }

    /** Cria as pastas de trabalho do App-Launcher */
    private void createFolders() throws Exception {
        // Created in the system temp directory with a random name, so several launcher runs do not
        // share download space.
        deployTempFolder = createTempDirectory("app-launcher-dtmp");

        // versions folder
        versionsFolder = new File("launcher-inf/versions");
        // Paths are relative to the process working directory, so the launcher must start from the
        // installation folder.
        versionsFolder.mkdirs();
        log.info("versions folder [" + versionsFolder.getAbsolutePath() + "]");

        // work folder
        workFolder = new File(versionsFolder, "work");
        workFolder.mkdirs();
        if (!workFolder.isDirectory()) ErrorUtils.runtime("[" + workFolder.getAbsolutePath() + "] is not a directory");
        log.info("work folder [" + workFolder.getAbsolutePath() + "]");

        // embedded folder
        embeddedFolder = new File(versionsFolder, "embedded");
        // The embedded folder must exist even in dev mode, but may be empty there because dev mode
        // never deploys.
        if (!embeddedFolder.exists() || !embeddedFolder.isDirectory())
            ErrorUtils.runtime("Invalid installation: 'embedded' folder is not present");
        if (!devMode && FileSystemUtils.folderIsEmpty(embeddedFolder))
            ErrorUtils.runtime("Invalid installation: 'embedded' folder is empty");
    }

    /**
     * <p><b>Faz deploy de um pacote válido</b></p>
     * @param fPackage Arquivo de pacote.
     * @throws Exception Lança exception em caso de erro
     * @return Retorna informando se o deploy foi realizado com sucesso, útil para relançar a aplicação
     */
    private boolean deployPackage(File fPackage) throws Exception {
        // Validation comes first, so a broken package is rejected before the current deploy is
        // wiped.
        PreDeployInfo pdi = validatePackage(fPackage);

        // Clearing also removes the old flag; if a later copy fails there is no flag, and the next
        // boot sees an incomplete deploy and redeploys.
        FileSystemUtils.clearFolder(workFolder);

        // Copia arquivo de meta informações para a folder de trabalho
        FileSystemUtils.copyFile(pdi.metaFile, workFolder);

        // Copia conteudo da folder lib(extraido do pacote) para workFolder
        FileSystemUtils.copyFolder(pdi.libFolder, workFolder, FileSystemUtils.OverwritePolicy.ALWAYS);

        // Copia a folder res(extraido do pacote) para current directory
        if (pdi.resFolder.exists() && pdi.resFolder.isDirectory()) {
            // new File("") resolves to the working directory only through getAbsolutePath, which
            // is why the log uses that form.
            File currentDir = new File("");
            log.info("Copying 'resources' folder contents to current dir [" + currentDir.getAbsolutePath() + "]");
            // Uses a different overwrite policy from the lib copy, because these files land in the
            // shared working directory rather than the emptied work folder.
            FileSystemUtils.copyFolder(pdi.resFolder, currentDir, FileSystemUtils.OverwritePolicy.KEEP_FLAGGED_FILES);
        } else {
            log.info("No 'resources' folder is present in package");
        }

        // Building the VersionInfo checks that the package version matches version-regex before
        // the flag is written, so the name is readable by getDeployedVersion at the next boot.
        VersionInfo vi = VersionInfo.build(pdi.version, cfg.versionRegex, cfg.releaseStartGroup);
        File versionFile = new File(workFolder, vi.text + ".deployed");
        versionFile.createNewFile();

        // The caller queues a start command only when this is true, so the application is not
        // relaunched without a flag.
        return versionFile.exists();
    }

    /** Cria folder temporário */
    private File createTempDirectory(String prefix) throws Exception {
        // Files.createTempDirectory already creates the folder; mkdirs then does nothing and is
        // kept only as a safeguard.
        File folder = Files.createTempDirectory(prefix).toFile();
        folder.mkdirs();
        folder.deleteOnExit();
        return folder;
    }

    /** Valida um pacote */
    private PreDeployInfo validatePackage(File fPackage) throws Exception {
        if (fPackage == null) {
            ErrorUtils.runtime("deploy needs a package file");
        }

        if (!fPackage.exists() || !fPackage.isFile() || fPackage.length() == 0) {
            ErrorUtils.runtime("[" + fPackage.getAbsolutePath() + "] does not exist or is not a file or is empty.");
        }

        // Each call extracts into a new temp folder; update() validates a download and the later
        // deploy validates it again, extracting it twice.
        File baseTempFolder = createTempDirectory("app-launcher-tmpf");

        // Expande conteudo do pack no temp folder
        FileSystemUtils.unzipToFolder(fPackage, baseTempFolder, true);

        // Valida e carrega META informações do pacote
        File metaFile = new File(baseTempFolder, "app-meta.properties");
        // A valid package needs app-meta.properties with a non-blank version and a non-empty lib
        // folder at its root; the resources folder is optional and is only checked in
        // deployPackage.
        if (!metaFile.exists()) ErrorUtils.runtime("Invalid package structure. No 'app-meta.properties' file was found");
        Properties appMetaProp = loadMetaProperties(metaFile);
        String version = Utils.textOrNull(appMetaProp.getProperty("version"));
        if (version == null) ErrorUtils.runtime("Invalid app-meta.properties: version attribute is empty.");

        // Valida a folder 'lib'
        File libFolder = new File(baseTempFolder, "lib");
        if (!libFolder.exists() || !libFolder.isDirectory())
            ErrorUtils.runtime("Invalid package structure. No 'lib' folder was found");
        if (FileSystemUtils.folderIsEmpty(libFolder))
            ErrorUtils.runtime("Invalid package structure. 'lib' folder is empty");

        PreDeployInfo p = new PreDeployInfo();
        p.libFolder = libFolder;
        // Only recorded here; whether it exists is decided by deployPackage.
        p.resFolder = new File(baseTempFolder, "resources");
        p.metaFile = metaFile;
        p.version = version;

        return p;
    }

    private Properties loadMetaProperties(File f) throws Exception {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(f);
            Properties p = new Properties();
            p.load(fin);
            return p;
        } finally {
            // The stream is closed even when load fails.
            Utils.close(fin);
        }
    }

    private Properties getPackageMetaProperties(File pf) throws Exception {
        ZipFile zf = null;
        InputStream in = null;
        try {
            zf = new ZipFile(pf);
            // Only an entry at the zip root named exactly app-meta.properties is found.
            ZipEntry ze = zf.getEntry("app-meta.properties");
            if (ze == null) {
                throw new IllegalStateException("No app-meta.properties was found on package " +
                    pf.getAbsolutePath());
            }
            in = zf.getInputStream(ze);
            Properties p = new Properties();
            p.load(in);
            return p;
        } finally {
            // Closed stream first, then the zip file that owns it; close errors are ignored.
            Utils.close(in);
            Utils.close(zf);
        }
    }

    /** Retorna o pacote embarcado */
    private File getEmbeddedPackage() {
        File[] vf = embeddedFolder.listFiles();
        // Zero files or more than one file in embedded is an installation error, so the choice of
        // embedded package is never ambiguous.
        if (vf == null || vf.length != 1) {
            ErrorUtils.runtime("Invalid intallation: 'embedded' folder must have one and only one file");
        }

        return vf[0];
    }

    /** Retorna as versões presentes em 'repository-info.xml', baixando o arquivo se necessário */
    private List<RepositoryVersion> getVersionsFromRepository() throws Exception {
        final List<RepositoryVersion> lst = new ArrayList<RepositoryVersion>();
        doWithRepositoryLock(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    final File repFile = new File(versionsFolder, "repository-info.xml");
                    // The cached copy is reused whenever it exists and is non-empty; it is
                    // refreshed only by the monitor thread or by deleting it, as
                    // getNewAvailableVersions does.
                    if (!repFile.exists() || repFile.length() == 0) {
                        FileDownloader.download(getRepositoryUrl(),
                            new FileDownloader.Consumer() {
                                public void dataReceived(InputStream in) throws Exception {
                                    FileSystemUtils.writeToFile(repFile, in);
                                }
                            });
                    }
                    if (repFile.exists() && repFile.length() > 0) {
                        InputStream in = null;
                        try {
                            SAXBuilder saxBuilder = new SAXBuilder();
                            // Arquivo vem da rede: não resolve entidades externas
                            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            Document versionsDoc = saxBuilder.build(in = new FileInputStream(repFile));
                            // Each version element needs name, file and date children; the date is
                            // twelve digits from year down to minute.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                            for (Element version : (List<Element>) versionsDoc.getRootElement().getChildren(
                                    "version")) {
                                RepositoryVersion rv = new RepositoryVersion();
                                rv.version = Config.childContent("name", version);
                                rv.filePath = Config.childContent("file", version);
                                rv.versionDate = sdf.parse(Config.childContent("date", version));
                                // Each name is parsed with the configured regex now, so an entry
                                // that does not match fails the whole list instead of failing
                                // later during comparison.
                                rv.vInfo = VersionInfo.build(rv.version, cfg.versionRegex, cfg.releaseStartGroup);
                                lst.add(rv);
                            }
                        } finally {
                            Utils.close(in);
                        }
                    }
                } catch (Exception e) {
                    // Any download or parse failure is reported again through ErrorUtils.runtime
                    // and leaves the list unsorted and partly filled.
                    ErrorUtils.runtime(e);
                }
            }
        });

        // Sorted after the lock is released, highest version first. The keys are zero-padded to
        // five digits so text order equals numeric order, for example 00001.00010 before
        // 00001.00002; the release part is not in the key, so entries with equal keys keep their
        // file order.
        Collections.sort(lst, new Comparator<RepositoryVersion>() {
            public int compare(RepositoryVersion o1, RepositoryVersion o2) {
                return o2.vInfo.getVersionKey().compareTo(o1.vInfo.getVersionKey());
            }
        });
        return lst;
    }

    /** Carrega as configurações do app-launcher */
    private void loadConfig() throws Exception {
        InputStream in = null;
        try {
            // A file in launcher-inf wins; only when it is missing or empty is app-launcher.xml
            // searched on the class path.
            File f = new File(".", "launcher-inf/app-launcher.xml");
            if (f.exists() && f.isFile() && f.length() > 0) {
                in = new FileInputStream(f);
            } else {
                in =
                Thread.currentThread().getContextClassLoader().getResourceAsStream("app-launcher.xml");
                if (in == null) { ErrorUtils.runtime("META-INF/app-launcher.xml not found."); }
            }

            SAXBuilder saxBuilder = new SAXBuilder();
            Document doc = saxBuilder.build(in);
            Element appElem = doc.getRootElement();

            cfg = new Config();
            cfg.name = appElem.getAttributeValue("name");
            cfg.versionRegex = Config.childContent("version-regex", appElem);
            // The release-group attribute of version-regex is required; childAttribute with no
            // default reports its absence.
            cfg.releaseStartGroup =
                Integer.parseInt(Config.childAttribute("version-regex", "release-group", appElem));
            cfg.javaVersionRegex = Config.childContent("java-version-regex", appElem);
            cfg.javaVendorRegex = Config.childContent("java-vendor-regex", appElem);
            // System properties override the XML for the update site and the scan period.
            cfg.updateSite =
                    System.getProperty("applauncher.update.site", Config.childContent("update-site", appElem));
            cfg.updateFile = Config.childAttribute("update-site", "prop-file", appElem, "");
            // The period is in seconds: the monitor multiplies it by 1000 and the auto-updater
            // uses a smaller value derived from it.
            cfg.updateScanPeriod =
                Integer.parseInt(System.getProperty("applauncher.scan.period",
                    Config.childContent("update-scan-period", appElem, "60")));
            cfg.bootstrapClassName = Config.childContent("bootstrap-class", appElem);
            versionUpdatePolicy = UpdatePolicy.build(Config.childContent("version-update", appElem, "manual"));
            releaseUpdatePolicy = UpdatePolicy.build(Config.childContent("release-update", appElem, "manual"));
            cfg.prop = new Properties();

            //Configura log4j
            configureLog4j(Config.childContent("log4j-file", appElem, "conf/log4j.conf"));

            String propFileName = Config.childContent("config-file", appElem, "launcher-inf/applauncher.properties");
            File propFile = new File(propFileName);
            log.info("config-file: " + propFile.getAbsolutePath());
            // A missing config-file is allowed and leaves cfg.prop empty, so no socket dispatchers
            // are bound.
            if (propFile.exists() && propFile.isFile()) {
                InputStream pin = null;
                try {
                    pin = new FileInputStream(propFile);
                    cfg.prop.load(pin);
                } finally {
                    Utils.close(pin);
                }
            }
        } finally {
            Utils.close(in);
        }
    }

    private void configureLog4j(String confFile) throws Exception {
        File fileLogConf = new File(confFile);
        // An absent or empty file leaves the current log4j setup untouched.
        if (fileLogConf.exists() && fileLogConf.isFile() && fileLogConf.length() > 0) {
            BasicConfigurator.resetConfiguration();
            PropertyConfigurator.configure(confFile);
            // The static logger is fetched again after the reset so later log calls use the new
            // configuration.
            log = Logger.getLogger(Boot.class);
        }
    }

    /** Estrutura de configuração */
    private static class Config {
        String name;
        String versionRegex;
        int releaseStartGroup;
        String javaVersionRegex;
        String javaVendorRegex;
        String updateSite;
        String updateFile;
        int updateScanPeriod;
        String bootstrapClassName;
        Properties prop;

        /**
         * Returns the trimmed text of the child, or null when the child is missing or blank.
         */
        static String childContent(String childName, Element elem) {
            return childContent(childName, elem, null);
        }

        static String childContent(String childName, Element elem, String def) {
            Element child = elem.getChild(childName);
            String v = child != null ? Utils.textOrNull(child.getText()) : null;
            // A blank child counts as missing, so the default also replaces whitespace-only text.
            return v != null ? v : def;
        }

        static String childAttribute(String childName, String childAtt, Element elem) {
            return childAttribute(childName, childAtt, elem, null);
        }

        /**
         * Like childContent, but a missing value with no default is reported as an error instead
         * of returned as null.
         */
        static String childAttribute(String childName, String childAtt, Element elem, String def) {
            Element child = elem.getChild(childName);
            String v = child != null ? Utils.textOrNull(child.getAttributeValue(childAtt)) : null;
            if (v == null) v = def;
            if (v == null) {
                ErrorUtils.runtime(childName + "@" + childAtt + " not found.");
            }
            return v;
        }
    }

    private static class Utils {
        /**
         * Normalizes text read from XML or properties: surrounding whitespace is removed and a
         * blank result becomes null.
         */
        static String textOrNull(String text) {
            if (text == null) return null;
            text = text.trim();
            return text.length() > 0 ? text : null;
        }

        /**
         * Ignores null and swallows any close error, so it can be used in finally blocks without
         * hiding the first exception.
         */
        static void close(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * The single consumer of all lifecycle commands; running them on one thread means starts,
     * stops and deploys never overlap and happen in the order they were posted.
     */
    private class CommandExecutor implements Runnable {
        private BlockingQueue<Command> queue = new LinkedBlockingQueue<Command>();

        public void run() {
            log.info("Initializing AppLauncher.CommandExecutor");
            while (!Thread.currentThread().isInterrupted()) {
                Command command = null;
                try {
                    //Aguarda indefinidamente até que haja um comando na fila
                    command = queue.take();
                    // Applied before processing; restart and update use 3000 ms, so the calling
                    // application has time to return from the call before it is stopped.
                    if (command.delay > 0) {
                        Thread.sleep(command.delay);
                    }
                    log.info("Processing command '" + command.name + "'...");
                    if ("restart".equalsIgnoreCase(command.name)) {
                        // Commands from a context that is no longer the current one are dropped,
                        // so a restart or update requested by an instance that was already
                        // replaced does nothing.
                        if (isSenderAlive(command)) {
                            stopAppication();
                            runApplication();
                        }
                    } else if ("start".equalsIgnoreCase(command.name)) {
                        runApplication();
                    } else if ("deploy".equalsIgnoreCase(command.name)) {
                        if (isSenderAlive(command)) {
                            stopAppication();
                            try {
                                // The start is queued after this command, so a deploy command
                                // counts as done before the new instance runs; a failed deploy
                                // leaves the application stopped.
                                if (deployPackage((File) command.payload)) {
                                    post(new Command("start"));
                                }
                                // Warm-up deploys from embedded set this to false; downloaded
                                // packages keep the default true and are removed.
                                if (command.deleteOnFinish) {
                                    ((File) command.payload).delete();
                                }
                            } catch (Exception e) {
                                log.error("Deploy failed for '" + ((File) command.payload).getAbsolutePath() + "': " +
                                    e.getMessage(), e);
                                // Rethrown after logging so the outer catch prints it; the command
                                // is still marked done below.
                                throw e;
                            }
                        }
                    } else if ("terminate".equalsIgnoreCase(command.name)) {
                        log.info("Shutting down...");
                        stopAppication();
                        log.info("Exiting VM");
                        System.exit(0);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marks the command done after success and after ordinary failures, so waitProcess
                // callers always wake; only an interruption exits the loop without it.
                if (command != null) command.done();
            }
            log.info("AppLauncher.CommandExecutor terminated");
        }

        /**
         * A null context means the command came from the launcher itself (warm-up or auto-updater)
         * and is always accepted; otherwise the context must be the same object as the current
         * instance's.
         */
        private boolean isSenderAlive(final Command command) {
            final boolean[] r = new boolean[] { false };
            doWithVersionShiftLock(new Runnable() {
                public void run() {
                    r[0] =
                            command.context == null ||
                            (currentInstance != null && command.context == currentInstance.ctx);
                }
            });
            return r[0];
        }

        private void stopAppication() {
            doWithVersionShiftLock(new Runnable() {
                public void run() {
                    // Endpoints are cleared first, so new connections wait for the next instance
                    // to register instead of going to the instance being stopped.
                    turnOffSocketEndPoints();
                    if (currentInstance != null) {
                        currentInstance.stop();
                        log.info("Stopped " + System.identityHashCode(currentInstance));
                        currentInstance = null;
                        // Cleared with the instance so getVersion and the auto-updater see that
                        // nothing is running until the next start.
                        currentVersion.set(null);
                    }
                }
            });
        }

        private void turnOffSocketEndPoints() {
            for (SocketDispacher sd : boundSockets.values()) {
                sd.endPoint.set(null);
            }
        }

        private void runApplication() throws Exception {
            doWithVersionShiftLock(new Runnable() {
                public void run() {
                    try {
                        // Assigned before run() so the instance is current while init is called
                        // and can be stopped later.
                        currentInstance = new ApplicationInstance();
                        log.info("Starting " + System.identityHashCode(currentInstance));
                        currentInstance.run();
                    } catch (Exception e) {
                        ErrorUtils.runtime(e);
                    }
                }
            });

        }

        public void post(Command c) {
            try {
                // The queue has no capacity limit, so put does not block.
                queue.put(c);
            } catch (Exception e) {
                ErrorUtils.runtime(e);
            }
        }
    }

    /** Agente que baixa periodicamente o 'repository-info.xml' do update-site */
    private class RepositoryMonitor implements Runnable {
        public void run() {
            log.info(RepositoryMonitor.class.getName() + " started");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Sleeps before each download, so the first refresh comes one full period
                    // after startup; 60 seconds gives 60000 ms.
                    Thread.sleep(cfg.updateScanPeriod * 1000);
                    doWithRepositoryLock(new Runnable() {
                        public void run() {
                            try {
                                final File repFile = new File(versionsFolder, "repository-info.xml");
                                // The cached file is overwritten under the repository lock, so
                                // readers never parse a half-written copy.
                                FileDownloader.download(getRepositoryUrl(),
                                    new FileDownloader.Consumer() {
                                        public void dataReceived(InputStream in) throws Exception {
                                            FileSystemUtils.writeToFile(repFile, in);
                                        }
                                    });
                            } catch (Exception e) {
                                log.info("Error downloading repository-info.xml: " + e.getMessage());
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            log.info(RepositoryMonitor.class.getName() + " stop");
        }
    }

    private class ApplicationInstance {
        URLClassLoader ucl;
        IApplication app;
        AppContextImpl ctx;
        Thread tRunner;

        @SuppressWarnings("deprecation")
        void run() throws Exception {
            // The version is recorded before the class is loaded, so the context reports it even
            // while init is running.
            currentVersion.set(getDeployedVersion());
            Class<?> bootStrapClass = null;
            // Dev mode loads the entry point from the launcher's own class loader, leaving ucl
            // null.
            if (devMode) {
                bootStrapClass =
                        Class.forName(cfg.bootstrapClassName, true, Thread.currentThread().getContextClassLoader());
            } else {
                bootStrapClass = getBootstrapClass();
            }
            log.info("Starting application using '" + cfg.bootstrapClassName + "' as entry-point...");
            app = (IApplication) bootStrapClass.newInstance();
            ctx = new AppContextImpl();
            // init runs on the command-executor thread with the application loader as context
            // loader; run then gets its own non-daemon thread.
            doWithAppClassloader(new Runnable() {
                public void run() {
                    app.init(ctx);
                }
            });

            //Inicia app
            tRunner = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (ucl != null) {
                            Thread.currentThread().setContextClassLoader(ucl);
                        }
                        app.run();
                    } catch (Exception e) {
                        // Interrupt-type exceptions count as normal stops, as caused by stop()
                        // interrupting this thread.
                        if (e instanceof InterruptedException || e instanceof ClosedByInterruptException) {
                            log.info("Application terminated by interruption");
                        } else {
                            ErrorUtils.runtime(e);
                        }
                    }
                }
            }, "Application instance: " + cfg.name);
            tRunner.setDaemon(false);
            tRunner.start();
        }

        /** Carrega classloader da aplicação e retorna bootstrap class */
        private Class<?> getBootstrapClass() throws Exception {
            File[] vfiles = workFolder.listFiles();
            // Every top-level entry of workFolder becomes a URL, including the meta file and the
            // flag file, with the system class loader as parent.
            URL[] vurl = new URL[vfiles.length];
            int i = 0;
            for (File f : vfiles) {
                vurl[i++] = f.toURI().toURL();
                log.info("Adding '" + f.getAbsolutePath() + "' to URL classloader...");
            }
            ucl = new URLClassLoader(vurl);
            return ucl.loadClass(cfg.bootstrapClassName);
        }

        @SuppressWarnings("deprecation")
        void stop() {
            // Para loop programado
            try {
                // Order of shutdown: program loops, then app.stop under the application loader,
                // then the run thread, then JDBC drivers, and last the class loader.
                if (ctx != null) ctx.stopLoops();

                // Para a app
                if (app != null) {
                    doWithAppClassloader(new Runnable() {
                        public void run() {
                            try {
                                app.stop();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    });
                }

                // Para a thread da aplicação
                if (tRunner != null) {
                    int times = 0;
                    // Waits up to 10 s, then interrupts and waits again at most five more times,
                    // so the worst case is 10 + 5 × 10 = 60 s before giving up.
                    tRunner.join(10000);
                    while (tRunner.isAlive() && ++times < 6) {
                        tRunner.interrupt();
                        tRunner.join(10000);
                    }
                    tRunner = null;
                }

                // Unload jdbc drivers
                unloadJDBCDrivers();
            } catch (Exception e) {
                log.info("Erro while stopping application: " + e.getMessage());
            }

            try {
                // In dev mode there is no application class loader to close.
                if (!devMode) {
                    ucl.close();
                    ucl = null;
                    // Finalization and collection are requested so classes and open jar handles of
                    // the closed loader can be released before the next deploy rewrites
                    // workFolder.
                    System.runFinalization();
                    System.gc();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        private void unloadJDBCDrivers() {
            // Every driver DriverManager returns here is deregistered, not only those the
            // application loaded.
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            //TODO Encapsular em TRACE
            log.info("Jdbc drivers: " + drivers.hasMoreElements());
            while (drivers.hasMoreElements()) {
                Driver d = drivers.nextElement();
                try {
                    log.info("Unloading jdbc driver: " + d.toString());
                    DriverManager.deregisterDriver(d);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        private void doWithAppClassloader(Runnable r) {
            // The previous context class loader is restored in finally, even when r throws.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                if (ucl != null) Thread.currentThread().setContextClassLoader(ucl);
                r.run();
            } finally {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }
    }

    private class AppContextImpl implements IAppContext {
        /**
         * Allows only the first restart request from a given instance to be queued.
         */
        boolean canRestart = true;
        List<ProgrammLoopInfo> loops = new ArrayList<ProgrammLoopInfo>();

        public String getVersion() {
            VersionInfo vi = currentVersion.get();
            return vi == null ? null : vi.text;
        }

        public String[] getProgrammArgs() {
            return cmdArgs;
        }

        /**
         * The command carries this context, so the executor drops it if this instance was already
         * replaced before it is processed.
         */
        public void restart() {
            if (canRestart) {
                Command c = new Command("restart");
                c.context = this;
                c.delay = 3000;
                commandExecutor.post(c);
            }
            // Set false even when no command was posted, so every later call on this context does
            // nothing.
            this.canRestart = false;
        }

        public void terminate() {
            // Carries no context, so the executor always accepts it; it stops the instance and
            // exits the VM.
            Command c = new Command("terminate");
            commandExecutor.post(c);
        }

        public List<Version> getNewAvailableVersions() {
            List<Version> result = new ArrayList<Version>();
            final VersionInfo cur = currentVersion.get();
            // Returns an empty list while no application is running, since nothing can be
            // compared.
            if (cur == null) {
                return result;
            }
            try {
                doWithRepositoryLock(new Runnable() {
                    public void run() {
                        File repFile = new File(versionsFolder, "repository-info.xml");
                        if (repFile.exists() && repFile.isFile()) {
                            // Deleting the cache makes the next getVersionsFromRepository download
                            // a fresh copy.
                            repFile.delete(); // Garante atualização
                        }
                    }
                });

                for (RepositoryVersion rv : getVersionsFromRepository()) {
                    Version v = new Version();
                    v.version = rv.version;
                    v.fileName = rv.filePath;
                    v.fileDate = rv.versionDate;
                    int compVersion = rv.vInfo.compareVersion(cur);
                    int compRelease = rv.vInfo.compareRelease(cur);

                    // Only strictly newer entries are listed. With current 1.2.3 and release group
                    // 3: 1.3.0 is NEW, 1.2.4 is RELEASE, and 1.2.3 or 1.1.9 are left out.
                    if (compVersion > 0 || (compVersion == 0 && compRelease > 0)) {
                        v.type = compVersion > 0 ? Version.Type.NEW : Version.Type.RELEASE;
                        result.add(v);
                    }
                }
            } catch (Exception e) {
                ErrorUtils.runtime(e);
            }
            return result;
        }

        public boolean update(String version) {
            try {
                RepositoryVersion rv = null;
                VersionInfo cur = currentVersion.get();
                if (cur == null) {
                    ErrorUtils.runtime("#APPL-NO_CURRENT: No current version is installed");
                }

                // A null version means the best one: the newest higher version, or else the first
                // higher release of the same version.
                if (version == null) {
                    rv = getSuitableVersionFromRepository(cur, RepositoryVersion.Type.BOTH);
                    if (rv == null)
                        ErrorUtils.runtime("#APPL-NO_SUITABLE: There is no suitable version on repository");
                } else {
                    final RepositoryVersion[] repVersion = new RepositoryVersion[] { null };
                    doWithRepositoryLock(new Runnable() {
                        public void run() {
                            try {
                                for (RepositoryVersion rv : getVersionsFromRepository()) {
                                    // Matched by exact text of the name element, not by parsed
                                    // fields.
                                    if (rv.version.equals(version)) {
                                        repVersion[0] = rv;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                ErrorUtils.runtime(e);
                            }
                        }
                    });
                    if (repVersion[0] == null) {
                        ErrorUtils.runtime("#APPL-VERSION_DOES_NOT_EXIST: Version '" + version +
                            "' does not exist on repository");
                    }
                    rv = repVersion[0];
                }
                File toDeploy = downloadPackage(rv.filePath);
                // Validated before queueing so a bad download is reported to the caller and the
                // running application is not stopped for it.
                validatePackage(toDeploy);
                Command c = new Command("deploy");
                c.context = this;
                c.payload = toDeploy;
                c.delay = 3000;
                commandExecutor.post(c);
                // True means only that the deploy was queued; it runs after the 3 s delay on the
                // executor thread.
                return true;
            } catch (Exception e) {
                ErrorUtils.runtime(e);
                return false;
            }
        }

        /**
         * Returns the shared Properties object loaded from the config-file.
         */
        public Properties getConfig() {
            return cfg.prop;
        }

        public void addProgrammLoop(ProgrammLoop pl) {
            ProgrammLoopInfo pli = new ProgrammLoopInfo();
            ProgrammLoopRunnable plr = new ProgrammLoopRunnable();
            plr.pl = pl;
            pli.plr = plr;
            // Each loop gets its own thread named by the loop, started at once and tracked so
            // stopLoops can end it when the instance stops.
            pli.thread = new Thread(plr, pl.getName());
            pli.thread.setDaemon(pl.isDaemon());
            pli.thread.setPriority(pl.getPriority());
            loops.add(pli);
            pli.thread.start();
        }

        /**
         * Each loop may take up to 5 s to finish, so n loops can delay stop() by about 5n seconds;
         * errors are ignored so every loop is tried.
         */
        private void stopLoops() {
            for (ProgrammLoopInfo pli : loops) {
                try {
                    pli.finish();
                } catch (Exception e) {}
            }
        }

        public void setSocketEndPoint(String name, ISocketEndPoint se) {
            // Only names bound at startup through applauncher.socket.<name> properties are
            // accepted.
            SocketDispacher sd = boundSockets.get(name);
            if (sd == null) {
                ErrorUtils.runtime("No socket dispatcher with name '" + name + "'");
            }
            // One endpoint per name until stopAppication clears it; a second registration is an
            // error. The value is set before the monitor block, so the dispatcher's polling loop
            // can already see it.
            if (!sd.endPoint.compareAndSet(null, se)) {
                ErrorUtils.runtime("Socket end point already registered for name '" + name + "'");
            }
            synchronized (sd.endPoint) {
                sd.endPoint.notifyAll();
            }
        }
    }

    /** Comandos */
    private static class Command {
        String name;
        Object payload;
        /**
         * Set before the notify, so a waiter that checks the flag after done() does not block.
         */
        AtomicBoolean done = new AtomicBoolean();
        IAppContext context;
        long delay;
        boolean deleteOnFinish = true;

        public Command(String name) {
            this.name = name;
        }

        void done() {
            this.done.set(true);
            synchronized (this) {
                notifyAll();
            }
        }

        void waitProcess() {
            try {
                synchronized (this) {
                    // The flag is rechecked after each wakeup, which covers spurious wakeups and a
                    // done() that happened before the wait began.
                    while (!this.done.get()) {
                        this.wait();
                    }
                }
            } catch (Exception e) {
                ErrorUtils.runtime(e);
            }
        }
    }

    /** Informações de versão XX.YY[.ZZ] (qualquer qtd de fields) */
    private static class VersionInfo {
        int[] vFields;
        int releaseStartGroup;
        String text;

        /**
         * Each capture group becomes one integer field; groups before releaseStartGroup form the
         * version part and the rest the release. With regex (\d+)\.(\d+)\.(\d+), release group 3
         * and text 1.2.5, vFields is [1,2,5], version [1,2] and release [5].
         */
        static VersionInfo build(String version, String regex, int releaseStartGroup) {
            Pattern p = Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            // find() lets the regex match part of the text, so a name such as app-1.2.5.zip can
            // still be read.
            Matcher m = p.matcher(version);
            if (m.find()) {
                int count = m.groupCount();
                if (count < releaseStartGroup) {
                    throw new IllegalStateException("Version regex captures less groups than release start group parameter: " +
                        count + " < " + releaseStartGroup);
                }
                VersionInfo v = new VersionInfo();
                v.vFields = new int[count];
                v.releaseStartGroup = releaseStartGroup;
                v.text = version;
                for (int i = 0; i < count; i++) {
                    // A group holding non-digits makes parseInt throw NumberFormatException.
                    v.vFields[i] = Integer.parseInt(m.group(i + 1).trim());
                }

                return v;
            } else {
                throw new IllegalStateException("Version regex does not match to version input: '" + regex +
                    "' -> '" + version + "'");
            }
        }

        /**
         * Both sides must come from the same regex and release group. The result is the difference
         * of the first unequal version field, so only its sign matters: [1,2] against [1,4] gives
         * -2.
         */
        int compareVersion(VersionInfo other) {
            if (releaseStartGroup != other.releaseStartGroup || vFields.length != other.vFields.length) {
                throw new IllegalStateException("Imcompatible version strutuctures");
            }

            for (int i = 0; i < releaseStartGroup - 1; i++) {
                if (vFields[i] != other.vFields[i]) { return vFields[i] - other.vFields[i]; }
            }
            return 0;
        }

        /**
         * Sort key of the version part only: [1,2,5] with release group 3 gives 00001.00002; with
         * release group 1 the key is empty and all entries compare equal.
         */
        String getVersionKey() {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < releaseStartGroup - 1; i++) {
                if(i > 0) {
                    buf.append(".");
                }
                buf.append(String.format("%05d", vFields[i]));
            }
            return buf.toString();
        }

        /**
         * Same rule as compareVersion but over the release fields, from index releaseStartGroup-1
         * to the end.
         */
        int compareRelease(VersionInfo other) {
            if (releaseStartGroup != other.releaseStartGroup || vFields.length != other.vFields.length) {
                throw new IllegalStateException("Imcompatible version strutuctures");
            }

            for (int i = releaseStartGroup - 1; i < vFields.length; i++) {
                if (vFields[i] != other.vFields[i]) { return vFields[i] - other.vFields[i]; }
            }
            return 0;
        }
    }

    /** Baixador de arquivos */
    private static class FileDownloader {
        private interface Consumer {
            void dataReceived(InputStream in) throws Exception;
        }

        /**
         * The whole file is first saved to a temp file and only then handed to the consumer, so a
         * failed transfer never writes the destination.
         */
        private static void download(String fileURI, Consumer c) throws Exception {
            //Arquivo temporário que recebe o download
            File ftmp = null;
            InputStream in = null;
            try {
                ftmp = File.createTempFile("applauncher_download_temp", "");

                //Produz uma url sem cache
                if (!fileURI.startsWith("file:")) {
                    fileURI += "?t=" + System.currentTimeMillis();
                }

                URL url = new URL(fileURI);
                log.info("Downloading file '" + url.toString() + "' ...");
                FileSystemUtils.urlToFile(url, ftmp);
                in = new FileInputStream(ftmp);
                c.dataReceived(in);
            } catch (Exception e) {
                // The error is wrapped with the final URI, timestamp included, keeping the
                // original as cause.
                throw new Exception("Erro ao buscar arquivo '" + fileURI + "': " + e.getMessage(), e);
            } finally {
                Utils.close(in);
                // The temp file is removed in every case; a failed delete is ignored.
                if (ftmp != null) {
                    try {
                        ftmp.delete();
                    } catch (Exception e) {}
                }
            }
        }
    }

    private class AutomaticVersionUpdater implements Runnable {
        public void run() {
            log.info(AutomaticVersionUpdater.class.getName() + " started");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    //Verifica repositório em intervalo menor que o do 'RepositoryMonitor'.
                    Thread.sleep(cfg.updateScanPeriod * 100 / 2);
                    VersionInfo vi = currentVersion.get();
                    // Checks only while an application is running; after a deploy, currentVersion
                    // stays null until the queued start runs.
                    if (vi != null) {
                        File newPackage = null;
                        try {
                            newPackage = getNewSuitableVersionForAutoUpdate(vi);
                        } catch (Exception e) {
                            log.info("Erro getting new version: " + e.getMessage());
                        }
                        if (newPackage != null) {
                            // Validated before queueing so a broken download throws here, is
                            // printed below, and the running application keeps going until the
                            // next check.
                            validatePackage(newPackage);
                            Command c = new Command("deploy");
                            c.payload = newPackage;
                            commandExecutor.post(c);
                            // Blocks until the executor has processed this deploy, so no second
                            // deploy is queued while one is pending.
                            c.waitProcess();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            log.info(AutomaticVersionUpdater.class.getName() + " terminated");
        }
    }

    /** Política de atualização (tag <version-update> ou <release-update>) */
    private static class UpdatePolicy {
        static int AUTO = 1;
        static int MANUAL = 2;
        int type;

        /**
         * Any text other than auto or manual leaves type 0, which counts as not automatic wherever
         * the policy is checked.
         */
        static UpdatePolicy build(String type) {
            UpdatePolicy updp = new UpdatePolicy();
            if ("auto".equalsIgnoreCase(type)) updp.type = AUTO;
            if ("manual".equalsIgnoreCase(type)) updp.type = MANUAL;
            return updp;
        }

        int getType() {
            return type;
        }
    }

    /** Versão de repositório (definida no update-site) */
    private static class RepositoryVersion {
        /**
         * Chooses what getSuitableVersionFromRepository accepts; BOTH is used by
         * IAppContext.update with no version given.
         */
        interface Type {
            int VERSION = 0; // somente versão
            int RELEASE = 1; // somente release
            int BOTH = 2; // versão ou release
        }

        String version;
        String filePath;
        Date versionDate;
        VersionInfo vInfo;
    }

    private static class ProgrammLoopInfo {
        Thread thread;
        ProgrammLoopRunnable plr;

        /**
         * Sets the flag and waits up to 5 s; a thread still running is interrupted but not waited
         * for again.
         */
        void finish() throws Exception {
            plr.finish.set(true);
            thread.join(5000);
            if (thread.isAlive()) {
                thread.interrupt();
            }
        }
    }

    private static class ProgrammLoopRunnable implements Runnable {
        private AtomicBoolean finish = new AtomicBoolean();
        private ProgrammLoop pl;

        public void run() {
            log.info("Starting '" + pl.getName() + "' ...");
            // Stops on the finish flag, the loop's own terminate signal, or interruption; each
            // pass runs the task, then sleeps for the loop's sleep time.
            while (!finish.get() && !pl.isTerminate() && !Thread.currentThread().isInterrupted()) {
                try {
                    pl.getTask().run();
                    Thread.sleep(pl.getSleepTime());
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    // An interruption, direct or as the cause, ends the loop; any other Throwable,
                    // Errors included, is printed only if the loop asks for it and the loop goes
                    // on.
                    if (e instanceof InterruptedException || e instanceof ClosedByInterruptException ||
                        cause instanceof InterruptedException || cause instanceof ClosedByInterruptException) {
                        break;
                    } else if (pl.isDumpExceptions()) {
                        e.printStackTrace();
                    }
                }
            }
            log.info("'" + pl.getName() + "' terminated");
        }
    }

    private static class SocketDispacher implements Runnable {
        int port;
        Thread tAccept;
        AtomicReference<ISocketEndPoint> endPoint = new AtomicReference<ISocketEndPoint>();

        /**
         * Returns at once; the port is bound inside the daemon thread, so a bind failure is only
         * printed there and the dispatcher stays in boundSockets.
         */
        private static SocketDispacher start(int port) {
            SocketDispacher sd = new SocketDispacher();
            sd.port = port;
            sd.tAccept = new Thread(sd, "SocketDispacher: port " + port);
            sd.tAccept.setDaemon(true);
            sd.tAccept.start();
            return sd;
        }

        public void run() {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket(port);
                long seq = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        final Socket s = ss.accept();
                        final ISocketEndPoint[] se = new ISocketEndPoint[] { null };
                        // Polls endPoint while holding its monitor until an endpoint is set or 60
                        // s pass, so connections accepted between stop and start wait for the next
                        // instance instead of being dropped.
                        synchronized (endPoint) {
                            long start = System.currentTimeMillis();
                            while ((se[0] = endPoint.get()) == null) {
                                // Reserva tempo maximo de 1 min para iniciar processo de rejeição
                                if ((System.currentTimeMillis() - start) > 60000) {
                                    log.info("Rejecting socket for timeout");
                                    s.close();
                                    break;
                                }
                            }
                        }
                        // Each accepted socket is handed to the endpoint on its own daemon thread
                        // numbered by seq, so a slow handler does not block accepting.
                        if (se[0] != null) {
                            //Inicia conexão em thread separada.
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        se[0].onAccept(s);
                                    } catch (Exception e) {
                                        ErrorUtils.runtime(e);
                                    }
                                }
                            }, "Socket worker [port " + port + "] #" + (++seq));
                            t.setDaemon(true);
                            t.start();
                        }
                        //Permite outras threads continuarem executando.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Utils.close(ss);
            }
        }
    }

    /**
     * Result of validatePackage; all folders point inside the extracted temp copy, not the
     * original package.
     */
    private static class PreDeployInfo {
        File libFolder;
        File resFolder;
        File metaFile;
        String version;
    }
}
