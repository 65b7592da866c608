/*
 * Builds one shared set of symbol, expression, menu, file and config managers for a Kconfig-style
 * tree and drives parses of it. The constructor wires the managers together and initialises the
 * config and file managers with the root paths. parse reads the root file and runs the kcl parser
 * with this driver. It then finalises the menus and recalculates all symbols. On cancellation or a
 * recursive dependency, the symbol and menu managers are re-initialised before the exception
 * leaves.
 */
package com.belretec.kcl.core;

import com.belretec.kcl.core.parser.ParseException;
import com.belretec.kcl.core.parser.kcl;
import com.belretec.runtime.jni.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class ParserDriver {
	/**
	 * Config type names for the constructor; each picks a config manager class, and a null type
	 * picks the same class as KERNEL_CONFIG_TYPE.
	 */
	public static final String VXCONFIG_CONFIG_TYPE = "vxconfig";
	public static final String KERNEL_CONFIG_TYPE = "kernel";
	public static final String UCLIBC_CONFIG_TYPE = "uclibc";
	public static final String BUSYBOX_CONFIG_TYPE = "busybox";
	public static final String VXMICRO_CONFIG_TYPE = "vxmicroconf";

	private SymbolManager symManager = null;
	private ExpressionManager exprManager = null;
	private MenuManager menuManager = null;
	private FileManager fileManager = null;
	private AbstractConfigManager configManager = null;
	private String fRootDir;
	private String fRootFile;
	private String fConfigDir;
	/**
	 * Passed to initEnvSymbols each time the symbol manager is re-initialised, both before a parse
	 * and after a failed one.
	 */
	private Map<String, String> fEnvMap;

	// a relative rootFile is resolved against root
	public ParserDriver(String root, String rootFile, String configType,
			IFileValidator fileValidator, String configDir,
			Map<String, String> envMap) {
		fRootDir = root;
		fConfigDir = configDir;
		fEnvMap = envMap;
		// Example: root "/src" and rootFile "Kconfig" give fRootFile "/src/Kconfig"; an absolute
		// rootFile is stored exactly as passed.
		File f = new File(rootFile);
		if (!f.isAbsolute()) {
			f = new File(root, rootFile);
			fRootFile = f.getAbsolutePath();
		} else {
			fRootFile = rootFile;
		}
		symManager = new SymbolManager();
		exprManager = new ExpressionManager(getSymManager());
		menuManager = new MenuManager(getSymManager(), getExprManager());
		fileManager = new FileManager();
		if (configType != null) {
			if (configType.equals(ParserDriver.BUSYBOX_CONFIG_TYPE)) {
				configManager = new BusyBoxConfigManager(getSymManager(),
						getFileManager(), getMenuManager(), fileValidator);
			} else if (configType.equals(ParserDriver.UCLIBC_CONFIG_TYPE)) {
				configManager = new UclibcConfigManager(getSymManager(),
						getFileManager(), getMenuManager(), fileValidator);
			} else if (configType.equals(ParserDriver.KERNEL_CONFIG_TYPE)) {
				configManager = new ConfigManager(getSymManager(),
						getFileManager(), getMenuManager(), fileValidator);
			} else if (configType.equals(ParserDriver.VXCONFIG_CONFIG_TYPE)) {
				configManager = new VXConfigManager(getSymManager(),
						getFileManager(), getMenuManager(), fileValidator);
			} else if (configType.equals(ParserDriver.VXMICRO_CONFIG_TYPE)) {
				configManager = new WREVSPConfigManager(getSymManager(),
						getFileManager(), getMenuManager(), fileValidator);

			}
		} else {
			configManager = new ConfigManager(getSymManager(),
					getFileManager(), getMenuManager(), fileValidator);
		}
		// The symbol manager is linked back to the expression and menu managers only now, because
		// both were built from it and had to exist first.
		getSymManager().setExprManager(getExprManager());
		getSymManager().setMenuManager(getMenuManager());
		getConfigManager().init(fRootDir, fRootFile, fConfigDir);
		getFileManager().init(fRootDir, fRootFile, getSymManager());
	}

	/**
	 * Parse all related config files starting at fRootFile
	 *
	 * @param monitor
	 * @param checkDeps
	 * @throws ParseException
	 */
	public void parse(IProgressMonitor monitor, boolean checkDeps)
			throws ParseException {
		// The monitor must not be null. The root file is opened through the file manager, whose
		// current file is then given to the parser.
		FileInputStream fis = null;
		try {
			fis = getFileManager().nextFile(fRootFile);
			monitor.subTask("Parsing " + fRootFile);
			// Symbols, environment symbols, menus and recorded parse errors are re-initialised at
			// the start of every parse.
			getSymManager().init();
			getSymManager().initEnvSymbols(fEnvMap);
			getMenuManager().init();
			ErrorHandler.clearParseErrors();
			FileReader fr = new FileReader(fis.getFD());
			String content = FileUtilities.readerToString(fr);
			// The parser reads an in-memory copy whose last line ends with a newline; for example,
			// "config A" becomes "config A\n".
			if (!content.endsWith("\n")) {
				content += "\n";
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(
					content.getBytes());
			kcl parser = new kcl(bis, this, true);
			parser.setCurrentFile(getFileManager().getCurrentFile());
			// Cancellation is checked after setup, after parsing and after recalculation; each
			// completed stage reports one unit of work, three in total on success.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			monitor.worked(1);
			parser.input();
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			monitor.worked(1);
			getMenuManager().menuFinalize(getMenuManager().getRootMenu());
			// Invalidate item cache
			getMenuManager().initSymbolMenuCache();

			// Dependency checking runs only when checkDeps is set; a failed check discards the
			// parsed symbols and menus before throwing.
			if (checkDeps) {
				monitor.subTask("Checking dependencies");
				if (!getSymManager().symCheckDeps()) {
					// reinit of SymbolManager MenuManager on error
					getSymManager().init();
					getSymManager().initEnvSymbols(fEnvMap);
					getMenuManager().init();
					throw new ParseException(
							"Error loading Kconfig! Found recursive dependency!");
				}
			}
			symManager.recalcAllSyms();
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			monitor.worked(1);
		} catch (IOException e) {
			// Only the I/O message is kept; the cause is not chained.
			throw new ParseException(e.getMessage());
		} catch (OperationCanceledException e) {
			// reinit of SymbolManager MenuManager on cancel
			getSymManager().init();
			getSymManager().initEnvSymbols(fEnvMap);
			getMenuManager().init();
			throw e;
		} finally {
			// Closing the root stream is attempted on every exit path; a close failure is ignored
			// so it cannot replace the exception already in flight.
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	protected void setSymManager(SymbolManager symManager) {
		this.symManager = symManager;
	}

	public SymbolManager getSymManager() {
		return symManager;
	}

	protected void setExprManager(ExpressionManager exprManager) {
		this.exprManager = exprManager;
	}

	public ExpressionManager getExprManager() {
		return exprManager;
	}

	protected void setMenuManager(MenuManager menuManager) {
		this.menuManager = menuManager;
	}

	public MenuManager getMenuManager() {
		return menuManager;
	}

	protected void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	protected void setConfigManager(AbstractConfigManager configManager) {
		this.configManager = configManager;
	}

	public AbstractConfigManager getConfigManager() {
		return configManager;
	}

	/**
	 * Both methods delegate to the config manager and return null when none was created.
	 */
	public String prependConfig() {
		if (configManager != null)
			return configManager.prependConfig();
		return null;
	}

	// returns the config file name of the config manager, or null
	public String getConfigFile() {
		if (configManager != null)
			return configManager.getConfigFile();
		return null;
	}
}
