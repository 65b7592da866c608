package com.belretec.kcl.core;

import com.belretec.runtime.jni.FileUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/****************************************************************************************
 * ABSTRACT CONFIG MANAGER  Defines the config load and save shared by the
 * concrete config managers.
 ****************************************************************************************/
public abstract class AbstractConfigManager {

    /**
     *  Name of the generated C header file.
     */
    protected static final String AUTOCONF_H_FILE = "autoconf.h";

    /**
     * Tracking the root directory of our project, the current
     * config directory, and the root Kconfig file.
     */
    protected String fRootDir;
    protected String fConfigDir;
    protected String fRootKconfig;

    /**
     * Link symbol, file, and menu managers in by constructor.
     */
    protected SymbolManager symManager = null;
    protected FileManager fileManager = null;
    protected MenuManager menuManager = null;

    private long fLastSavedDate = 0L;

    protected IFileValidator fFileValidator;

    protected boolean fCreateBackup = false;

    /**
     * Linking to our manager components; a null validator is replaced by a
     * DefaultFileValidator.
     * @param sym Valid SymbolManager.
     * @param fm Valid FileManager.
     * @param mm Valid MenuManager.
     * @param fileValidator IFileValidator, or null for the default one.
     */
    public AbstractConfigManager(SymbolManager sym, FileManager fm, MenuManager mm, IFileValidator fileValidator) {
        // The three managers are stored as given and are not null-checked here; saveConfig,
        // resetSymbolValues and writeConfig dereference them without checks.
        symManager = sym;
        fileManager = fm;
        menuManager = mm;
        fFileValidator = fileValidator;
        if (fFileValidator == null) {
            fFileValidator = new DefaultFileValidator();
        }
        return;
    }

    public abstract void writeConfigHeader(Writer writer, boolean useTimestamp, boolean cStyle)
            throws IOException;

    public abstract void writeConfigLineInt(Writer writer, String config, String value, boolean cStyle)
            throws IOException;

    public abstract void writeConfigLineHex(Writer writer, String config, String value, boolean cStyle)
            throws IOException;

    /**
     * Subclasses need to implement this method.
     * @param fromFile
     * @throws IOException
     */
    public abstract boolean loadConfig(String fromFile) throws IOException;

    /**
     * Subclasses need to implement this method.
     */
    public abstract String getConfigFile();

    /**
     * Subclasses need to implement this method.
     */
    public abstract String getHeaderFile();

    /**
     * Subclasses need to implement this method.
     */
    public abstract String getDefConfigFile();

    /**
     * Re-reads the timestamp of the current .config so later comparisons against getLastSavedDate
     * treat the file on disk as the saved state.
     */
    public void updateLastSavedDate() {
        File file = new File(getConfigFile());
        this.fLastSavedDate = file.lastModified();
    }
    
    /**
     * Called to load in a config file.
     * @throws IOException
     */
    public boolean loadConfig() throws IOException {
        // Cleared first so that a load which throws or finds no file leaves a date of 0 rather
        // than the timestamp of an earlier file.
        this.fLastSavedDate = 0;

        resetSymbolValues();

        File file = new File(getConfigFile());
        // Fallback order is .config, then defconfig, then nothing; with neither present all
        // symbols are cleared and recalculated, and true is still returned.
        if (!file.exists()) {
            // if no config, load defconfig
            file = new File(getDefConfigFile());
            if (!file.exists()) {
                // if no config or defconfig, clear all values and calc dependent symbols
                clearSymbols();
                calcSymbolValues();
                return true;
            }
        }
        
        // When the defconfig was loaded, the recorded date is the defconfig's timestamp, not that
        // of the .config that the next save will write.
        this.fLastSavedDate = file.lastModified();

        return loadConfig(file.getAbsolutePath());

    }

    public boolean saveConfig(java.lang.Object context) throws IOException {
        if (!validateEdit(context)) {
            return false;
        }

        // Validation throws IOException on refusal rather than returning false, so the early
        // return above only guards a subclass override that returns false.
        return saveConfig(context, true, true);
    }

    protected boolean saveConfig(java.lang.Object context, boolean withAutoConf, boolean updateModified) throws IOException {
        // The date is zeroed before writing so that a failure part way leaves no stale timestamp
        // that would match the old file.
        if (updateModified) {
            this.fLastSavedDate = 0;
        }

        File file = new File(getConfigFile());

        // The copy goes next to the config with ".old" appended, for example ".config.old", and
        // overwrites the previous backup on each save.
        if (fCreateBackup && file.exists()) {
        	// keep a backup
        	FileUtilities.copyFile(file, new File(file + ".old"));
        }

        // Validity is cleared before recalculation so that every symbol value is recomputed from
        // the current dependencies rather than taken from a cached result.
        symManager.symClearAllValid();
        symManager.recalcAllSyms();
        if (!saveConfig(context, file, false)
                ) {
            return false;
        }
        if (updateModified) {
            // Taken right after the config is written and before the header, so the date matches
            // the config file even if the header write fails.
            this.fLastSavedDate = file.lastModified();
        }

        if (withAutoConf && (getHeaderFile() != null)) {
            // recalc symbols again before writing the header
            symManager.symClearAllValid();
            symManager.recalcAllSyms();
            file = new File(getHeaderFile());
            if (!saveConfig(context, file, true)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Writes only the config to the given path: no validator check, no backup, no header, and the
     * last saved date is left unchanged.
     */
    public boolean saveAsConfig(java.lang.Object context, String filename) throws IOException {
    	File file = new File(filename).getAbsoluteFile();

        symManager.symClearAllValid();
        symManager.recalcAllSyms();
        if (!saveConfig(context, file, false)
                ) {
            return false;
        }
        return true;
    }

    public void init(String dir, String rootKConfig, String configDir) {
        fRootDir = dir;
        fConfigDir = configDir;
        fRootKconfig = rootKConfig;
    }

    /**
     * Never returns null. A missing file gives an empty list, and a read error gives whatever
     * lines were read before it, with the error swallowed.
     */
    List<String> load(File file) {
        List<String> lines = null;
        if (file != null && file.exists()) {
            BufferedReader reader = null;
            lines = new ArrayList<String>();
            try {
                reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (java.io.IOException e1) {
                // ignore
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignore
                    }
            }
        }
        if (lines == null) {
            lines = new ArrayList<String>();
        }
        return lines;
    }

    /**
     * Constant symbols and those of type 0 are left untouched; all others lose their changed and
     * write flags, and no value is altered.
     */
    protected void resetSymbolValues() {
        Iterator<Symbol> nextSymbol = symManager.getSymbolsIterator();
        while (nextSymbol.hasNext()) {
            Symbol s = nextSymbol.next();
            if (s.symIsConst()) {
                continue;
            }
            int type = s.getType();
            // Set sym.flags not SYMBOL_CHANGE, not SYMBOL_WRITE
            if (type == Symbol.S_UNKNOWN) {
                continue;
            }
            s.symResetChanged();
            s.symResetWrite();
        }
        return;
    }

    protected void calcSymbolValues() {
        // The recalculation sets flags that resetSymbolValues then clears, so a fresh load does
        // not show every symbol as changed.
        symManager.recalcAllSyms();
        resetSymbolValues();
        return;
    }

    /**
     * Puts every non-constant, typed symbol into the unset state before a load, so any symbol the
     * file does not mention ends up at n or with no value.
     */
    protected void clearSymbols() {
        Iterator<Symbol> nextSymbol = symManager.getSymbolsIterator();
        while (nextSymbol.hasNext()) {
            Symbol s = nextSymbol.next();
            if (s.symIsConst()) {
                continue;
            }
            int type = s.getType();
            if (type == Symbol.S_UNKNOWN) {
                continue;
            }
            // value is cleared
            // changed is set
            // new is set
            // valid flag is cleared
            // tristate means n (lowest valid value)
            s.symSetChanged();
            s.symSetNew();
            s.symResetValid();
            s.getUser().setVal(null);
            s.getUser().setTristate(Symbol.no);
        }
        return;
    }

    /**
     * Strips the first and last characters whenever the string opens with a quote, without
     * checking the closing one: "\"abc\"" gives "abc", "'ab" gives "a". A lone quote character
     * throws StringIndexOutOfBoundsException.
     */
    protected String getStringWithoutQuotes(String s) {
        String buf = s;
        if (buf.startsWith("\"")) {
            buf = buf.substring(1, buf.length() - 1);
        } else
            if (buf.startsWith("'")) {
                buf = buf.substring(1, buf.length() - 1);
            }
        return buf;
    }

    /**
     * Returns null here; a subclass returns the prefix that its symbol names carry in the file.
     */
    public String prependConfig() {
        return null;
    }

    public long getLastSavedDate() {
        return fLastSavedDate;
    }
    
    
    /**
     * Does nothing here, so a subclass that does not override it writes only the header.
     */
    protected void writeConfig(Writer writer, Menu menu, boolean cStyle) throws IOException {
        return;
    }

    /**
     * Write the config to a temporary file, then store it into the target file.
     * @param context
     * @param file
     * @throws java.io.IOException
     */
    private boolean saveConfig(java.lang.Object context, File file, boolean cStyle)
            throws java.io.IOException {
        BufferedWriter bw = null;
        // The temporary file is a hidden copy of the target's name placed in fConfigDir, for
        // example ".autoconf.h", whatever directory the target itself is in.
        File tempFile = new File(fConfigDir, "." + file.getName());

        if (file.exists() && !file.canWrite()) {
            throw new IOException("Cannot write to file " + file.getAbsolutePath());
        }
        if (!file.getParentFile().exists()) {
            // create output path
            if (!file.getParentFile().mkdirs()) {
                throw new IOException("Cannot write to file " + file.getAbsolutePath());
            }
        }
        // If writing throws, the writer is closed and the temporary file removed.
        bw = new BufferedWriter(new FileWriter(tempFile));
        try {
            boolean useTimestamp = true;
            this.writeConfigHeader(bw, useTimestamp, cStyle);
            // Write config data
            this.writeConfig(bw, this.menuManager.getRootMenu(), cStyle);

            bw.flush();
        } catch (IOException e) {
            bw.close();
            tempFile.delete();
            throw e;
        }
        bw.close();
        // check that output path exists
        if (!file.getParentFile().exists()) {
            // create output path
            if (!file.getParentFile().mkdirs()) {
                throw new IOException("Cannot write to file " + file.getAbsolutePath());
            }
        }
        // store the temp file contents into the target file
        boolean bResourceSaveOk = false;
        // When the target lies in the workspace it is updated through the resource API so the
        // workspace sees the change; otherwise, or if that fails with CoreException, the file
        // manager copies it, as it does outside a running workspace.
        IFile[] files = ResourcesPlugin.getPlugin() == null ? new IFile[0]
                : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
        if (files.length != 0) {
            FileInputStream fileStream = null;
            try {
                fileStream = new FileInputStream(tempFile);
                files[0].setContents(fileStream, true, true, null);
                fileStream.close();
                bResourceSaveOk = true;
            } catch (CoreException ce) {
                // workspace update didn't work, copy the file instead
            } finally {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        if (!bResourceSaveOk) {
            // copy using the file manager
            this.fileManager.copyFile(tempFile, file);
        }
        // The temporary file must be deleted, or this throws even though the target has already
        // been written.
        if (!tempFile.delete()) {
            throw new IOException("Cannot delete file " + tempFile.getAbsolutePath());
        }
        return true;
    }


    /**
     * Validate edit prior to saving the config or header files.
     * @param context
     * @throws java.io.IOException
     */
    public boolean validateEdit(java.lang.Object context) throws IOException {
        if (!this.fFileValidator.validateFile(getConfigFile(), context)) {
            throw new IOException("Cannot write file " + getConfigFile());
        }

        // The header is checked only when the subclass names one; a null header file name skips
        // it.
        if (getHeaderFile() != null
                && !this.fFileValidator.validateFile(getHeaderFile(), context)) {
            throw new IOException("Cannot write file " + getHeaderFile());
        }
        return true;
    }

}
