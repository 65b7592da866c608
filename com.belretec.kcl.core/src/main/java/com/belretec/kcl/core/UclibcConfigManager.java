package com.belretec.kcl.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class UclibcConfigManager extends AbstractConfigManager {
	/**
	 * uClibc config.h name for headers
	 */
	private static final String UCLIBC_CONFIG_H_FILE = "uClibc_config.h";
	
	/**
	 * name of config file
	 */
	private static final String CONFIG_FILE = ".config";
	
	/**
	 * name of default config file
	 */
	private static final String DEFCONFIG_FILE = "Config.default";

	/*
	 * The architecture value
	 */
	private String fArchValue = null;
	
	/*
	 * Set to true if we read the Makefile already
	 */
	private boolean fMakefileRead = false;
	
	/*
	 * The first part of the version
	 */
	private String fMajorVersion;
	
	/*
	 * The second part of the version
	 */
	private String fMinorVersion;
	
	/*
	 * The third part of the version
	 */
	private String fSublevelVersion;

	/**
	 * Create the UclibcConfigManager
	 * 
	 * @param sym the SymbolManager to associate with this
	 * @param fm the FileManager to associate with this
	 * @param mm the MenuManager to associate with this
	 * @param fileValidator the file validator to use
	 */
	public UclibcConfigManager(SymbolManager sym, FileManager fm,
			MenuManager mm, IFileValidator fileValidator) {
		super(sym, fm, mm, fileValidator);
	}

	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.ConfigManager#loadConfig(java.lang.String)
	 */
	public boolean loadConfig(String fromFile) throws IOException {
		File file = new File(fromFile);
		if (!file.exists()) {
			return false;
		}
		
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			// Clearing first means any symbol that the file does not mention keeps no value left
			// over from an earlier load.
			clearSymbols();
			
			// read file line-by-line
			String line = null;
			int lineNumber = 0;
			while ((line = br.readLine()) != null) {
				// Line numbers count from 1 and include blank and comment lines, so error reports
				// match the line in the file.
				lineNumber++;
				
				// ignore empty lines
				if (line.trim().length() == 0) 
					continue;
	
				// if there's a leading #, check if the configuration
				// value is not set for a symbol
				if (line.startsWith("#")) {
					// Only lines shaped like "# NAME is not set" are used. The name is taken to
					// start after the two leading characters and to end one character before "is
					// not set". Any other comment line is skipped.
					String config = null;
					
					// see if this line contains the "is not set" setting
					int notSetIdx = line.indexOf("is not set");
					
					// did we find the "is not set" setting?
					if (notSetIdx != -1) {
						// extract the config from the line, ignore the preceding
						// "# " and the character before "is not set"
						config = line.substring(2, notSetIdx - 1);
					
						// ignore blank config
						if (config.isEmpty()) 
							continue;
						
						// Names in the file that are unknown to the symbol manager are dropped
						// without any error.
						Symbol symbol = symManager.symFind(config);
						if (symbol == null) 
							continue;
						
						// Symbol was found, make sure it's of the correct type 
						// and set the value to 'no'
						switch (symbol.getType()) {
						// A "not set" line only matters for boolean and tristate symbols. For int,
						// hex and string symbols it is ignored, and they keep whatever value they
						// had.
						case Symbol.S_BOOLEAN:
						case Symbol.S_TRISTATE:
							symbol.getUser().setTristate(Symbol.no);
							symbol.symResetNew();
							break;
						}
					}
					continue;
				}
	
				String config = null;
				String value = null;
				
				// find the "=" between the symbol and its value
				int idx = line.indexOf("=");
				// A non-comment line with no '=' is reported and skipped, and loading carries on
				// with the next line.
				if (idx == -1) {
					// Should have found the '=' symbol. Not so.
					// A syntax error has occurred
					String errorMsg = "syntax error in file " + file.getAbsolutePath();
					ErrorHandler.addConfigError(errorMsg, file, 
							lineNumber, ErrorHandler.ErrorEntry.ERROR);
					continue;
				} 
				
				// new line found, set config and value
				config = line.substring(0, idx);
				// The value is everything after the first '=', so "A=b=c" gives the config "A" and
				// the value "b=c". Surrounding whitespace is kept.
				value = line.substring(idx + 1, line.length());
				
				if (config.isEmpty())
					continue;
				
				Symbol symbol = symManager.symFind(config);
				if (symbol == null)
					continue;
	
				// we got symbol now. figure how to set the value
				switch (symbol.getType()) {
				case Symbol.S_TRISTATE:
					// Only a tristate can take "m". The break is inside the if, so for any other
					// value a tristate falls through and is handled like a boolean.
					if (value.equals("m")) {
						symbol.getUser().setTristate(Symbol.mod);
						symbol.symResetNew();
						break;
					}
					/* no break */
					                        
				case Symbol.S_BOOLEAN:
					{
						// Values other than y or n leave the boolean unchanged, and no error is
						// reported for them.
						if (value.equals("y")) {
							symbol.getUser().setTristate(Symbol.yes);
							symbol.symResetNew();
						} else if (value.equals("n")) {
							symbol.getUser().setTristate(Symbol.no);
							symbol.symResetNew();
						} 
					}
					break;
					
				case Symbol.S_STRING:
					// String values have their quotes removed and are then validated and stored
					// the same way as int and hex values.
					value = getStringWithoutQuotes(value);
					// No break!
				case Symbol.S_INT:
				case Symbol.S_HEX:
					// A value that fails validation is reported, and the symbol keeps its previous
					// value.
					if (symManager.symStringValid(symbol, value)) {
						symbol.getUser().setVal(value);
						symbol.symResetNew();
					} else {
						String errorMsg = 
							"symbol value " + value + " invalid for " + symbol.getName();
						ErrorHandler.addConfigError(errorMsg, file, 
								lineNumber, ErrorHandler.ErrorEntry.ERROR);
					}
					break;
				}
	
				// For a choice member, the parent choice symbol is updated from this line as the
				// file is read.
				if (symbol.symIsChoiceValue() && symbol.getUser() != null) {
					Property prop = symbol.symGetChoiceProp();
					Symbol choiceSymbol = null;
					if (prop != null)
						choiceSymbol = prop.propGetSymbol();
	
					if (choiceSymbol != null && choiceSymbol.getUser() != null) {
						switch (symbol.getUser().getTristate()) {
						// Only a member set to yes becomes the choice's selected value. A later
						// member set to yes replaces an earlier one.
						case Symbol.yes:
							choiceSymbol.getUser().setVal(symbol);
							break;
							
						default:
							break;
						}
						
						// The choice's tristate is OR-ed with each member's tristate, so it ends
						// up as the highest tristate of any member that was read.
						choiceSymbol.getUser().setTristate(
								symManager.E_OR(choiceSymbol.getUser().getTristate(),
										symbol.getUser().getTristate()));
						
						choiceSymbol.symResetNew();
					}
				}
			}
			// Derived values are computed once, after every line has been applied, so dependencies
			// do not depend on the order of lines in the file.
			calcSymbolValues();
			return true;
		} finally {
			// The reader is closed even if a line throws while being processed.
			br.close();
		}
	}
	
	/**
	 * Get the location of the uClibc config.h file relative to the project
	 * directory
	 * 
	 * @return the relative location
	 */
	private String getHeaderFileLocation() {
		return new StringBuilder("include").append(File.separator)
			.append("bits").append(File.separator)
			.append(UCLIBC_CONFIG_H_FILE).toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.ConfigManager#getHeaderFile()
	 */
	public String getHeaderFile() {
		// The header is written to include/bits/uClibc_config.h below the config directory.
		return new File(fConfigDir, getHeaderFileLocation()).getAbsolutePath();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#writeConfigHeader(java.io.Writer, boolean, boolean)
	 */
	public void writeConfigHeader(Writer writer, boolean useTimestamp, 
			boolean cStyle) throws IOException {
		if (cStyle) {
			// The version parts are read from Rules.mak the first time a C header is written. If a
			// part is not found there, its field stays null and the text "null" is appended.
			getEnvVariables();
			writer.write("/*\n * Automatically generated C config: don't edit\n */\n");
			writer.write(
				new StringBuilder().append("#if !defined __FEATURES_H && !defined __need_uClibc_config_h\n")
										.append("#error Never include <bits/uClibc_config.h> directly; use <features.h> instead\n")
										.append("#endif\n\n")
										.append("/*\n")
										.append(" * Version Number\n */\n")
										.append("#define __UCLIBC_MAJOR__ ").append(fMajorVersion).append("\n")
										.append("#define __UCLIBC_MINOR__ ").append(fMinorVersion).append("\n")
										.append("#define __UCLIBC_SUBLEVEL__ ").append(fSublevelVersion).append("\n").toString());
		} else {	
			writer.write("#\n# Automatically generated make config: don't edit\n");
			writer.write("#\n");
		}
	}

	/**
	 * Write the given comment to the given writer
	 * 
	 * @param writer the writer to write to
	 * @param prompt the comment
	 * @param cStyle true if in C-style, false otherwise
	 * @throws IOException 
	 */
	private void writeConfigComment(Writer writer, String prompt, boolean cStyle)
			throws IOException {
		if (cStyle) {
			writer.write("\n/*\n * " + prompt + "\n */\n");
		} else {
			writer.write("\n#\n# " + prompt + "\n#\n");
		}
	}

	/**
	 * Write the config line to the given writer, with the value
	 * written as given.
	 * 
	 * @param writer the writer to use
	 * @param config the config
	 * @param value the value
	 * @param cStyle true if the data should be formatted as C, false otherwise
	 * @throws IOException 
	 */
	private void writeConfigLine(Writer writer, String config, String value,
			boolean cStyle) throws IOException {
		if (cStyle) {
			writer.write("#define __" + config + "__ " + value + "\n");
		} else {
			writer.write(config + "=" + value + "\n");
		}
	}

	/**
	 * Write the config line to the given writer. Assume the config
	 * is an integer.
	 * 
	 * @param writer the writer to use
	 * @param config the config
	 * @param value the value
	 * @param cStyle true if the data should be formatted as C, false otherwise
	 * @throws IOException 
	 */
	public void writeConfigLineInt(Writer writer, String config, String value,
			boolean cStyle) throws IOException {
		String writeValue = value;
		// An int symbol with a null or empty value is written as 0.
		if (value == null || value.length() == 0)
			writeValue = "0";
		if (cStyle) {
			writer.write("#define __" + config + "__ " + writeValue + "\n");
		} else {
			writer.write(config + "=" + writeValue + "\n");
		}
	}

	/**
	 * Write the config line to the given writer. Assume the config
	 * is a hexadecimal value.
	 * 
	 * @param writer the writer to use
	 * @param config the config
	 * @param value the value
	 * @param cStyle true if the data should be formatted as C, false otherwise
	 * @throws IOException 
	 */
	public void writeConfigLineHex(Writer writer, String config, String value,
			boolean cStyle) throws IOException {
		String writeValue = value;
		if (value == null || value.length() == 0)
			writeValue = "0";
		if (cStyle) {
			// In C style, hex values always carry a prefix, so "ff" is written as 0xff. In make
			// style the value is written exactly as stored.
			if (!writeValue.startsWith("0x") && !writeValue.startsWith("0X")) {
				writeValue = "0x" + writeValue;
			}
			writer.write("#define __" + config + "__ " + writeValue + "\n");
		} else {
			writer.write(config + "=" + writeValue + "\n");
		}
	}

	/**
	 * Write the config line to the given writer. Assume the config
	 * was a "y" value
	 * 
	 * @param writer the writer to use
	 * @param config the config
	 * @param cStyle true if the data should be formatted as C, false otherwise
	 * @throws IOException 
	 */
	private void writeConfigLineYes(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			writer.write("#define __" + config + "__ 1\n");
		} else {
			writer.write(config + "=y\n");
		}
	}

	/**
	 * Write the config line to the given writer. Assume the config
	 * was a "m" value
	 * 
	 * @param writer the writer to use
	 * @param config the config
	 * @param cStyle true if the data should be formatted as C, false otherwise
	 * @throws IOException 
	 */
	private void writeConfigLineMod(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			// C-style module lines do not use the double-underscore wrapping that the other C
			// lines use.
			writer.write("#define " + config + "_MODULE 1\n");
		} else {
			writer.write(config + "=m\n");
		}
	}

	/**
	 * Write the config line to the given writer. Assume the config
	 * was a "n" value
	 * 
	 * @param writer the writer to use
	 * @param config the config
	 * @param cStyle true if the data should be formatted as C, false otherwise
	 * @throws IOException 
	 */
	private void writeConfigLineNo(Writer writer, String config, boolean cStyle)
			throws IOException {
		if (cStyle) {
			// In make style a "no" value is written as "# NAME is not set", which is the same form
			// that loadConfig reads back.
			writer.write("#undef __" + config + "__\n");
		} else {
			writer.write("# " + config + " is not set\n");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#writeConfig(java.io.Writer, com.belretec.kcl.core.Menu, boolean)
	 */
	protected void writeConfig(Writer writer, Menu menu, boolean cStyle)
			throws IOException {
		Iterator<Menu> nextMenu = menu.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			final Symbol sym = m.getSymbol();
			if (sym == null) {
				if (menuManager.menuIsVisible(m)) {
					String prompt = m.menuGetPrompt();
					if (prompt != null) {
						writeConfigComment(writer, prompt, cStyle);
					}
				}
			} else if (!sym.symIsChoice() && sym.symIsWrite()) {
				int type = sym.getType();
				// The write flag is cleared before output, so a symbol that shows up under more
				// than one menu entry is written only once.
				sym.symResetWrite();
				switch (type) {
				case Symbol.S_BOOLEAN:
				case Symbol.S_TRISTATE:
					switch (sym.symGetTristateValue()) {
					case Symbol.no:
						writeConfigLineNo(writer, sym.getName(), cStyle);
						break;
					case Symbol.mod:
						writeConfigLineMod(writer, sym.getName(), cStyle);
						break;
					case Symbol.yes:
						writeConfigLineYes(writer, sym.getName(), cStyle);
						break;
					}
					break;
					
				case Symbol.S_STRING:
					String stringValue = sym.symGetStringValue();
					writeConfigLine(writer, sym.getName(), "\"" + stringValue
							+ "\"", cStyle);
					break;
					
				case Symbol.S_INT:
					stringValue = sym.symGetStringValue();
					writeConfigLineInt(writer, sym.getName(), stringValue, cStyle);
					break;
					
				case Symbol.S_HEX:
					stringValue = sym.symGetStringValue();
					writeConfigLineHex(writer, sym.getName(), stringValue, cStyle);
					break;
					
				default:
					break;
				}
				
				if (sym.symIsChoiceValue()) {
					Property prop = sym.symGetChoiceProp();
					
					if (prop != null) {
						Symbol cs = prop.propGetSymbol();
						if (cs != null) {
							// Clearing the parent choice's write flag means the choice is not
							// emitted separately after one of its members has been written.
							cs.symResetWrite();
						}
					}
					
				}
			}
			
			if (sym != null) {
				// The changed flag is cleared for every symbol that is visited, including ones
				// that were skipped because they were not flagged for writing.
				sym.symResetChanged();
			}
			
			// Submenus are written depth-first, right after their parent entry, so the output
			// follows the menu tree order.
			if (m.getMenuList().size() != 0)
				writeConfig(writer, m, cStyle);
		}
	}

	/**
	 * Set the architecutre to use
	 * 
	 * @param fArchValue the arch value
	 */
	protected void setArchValue(String fArchValue) {
		this.fArchValue = fArchValue;
	}

	/**
	 * Get the architecture used
	 * 
	 * @return the arch value
	 */
	protected String getArchValue() {
		return fArchValue;
	}

	/**
	 * Read Rules.mak and pull out the version variables for use
	 * in writing the config file
	 */
	private void getEnvVariables() {
		// Read the file
		if (fMakefileRead) return;
		File makefile = new File(fRootDir, "Rules.mak");
		List<String> lines = load(makefile);
		
		Iterator<String> nextLine = lines.iterator();
		while (nextLine.hasNext()) {
			String line = nextLine.next();
			
			// Any line that starts with this prefix matches, including longer variable names that
			// begin with the same text.
			if (line.startsWith("MAJOR_VERSION")) {
				// Given "MAJOR_VERSION := 0", this yields "0". A line with more than one ":=" does
				// not split into exactly two parts, so it is ignored.
				String pair[] = line.split(":=");
				if (pair.length == 2) {
					fMajorVersion = pair[1].trim();
				}
			} else if (line.startsWith("MINOR_VERSION")) {
				String pair[] = line.split(":=");
				if (pair.length == 2) {
					fMinorVersion = pair[1].trim();
				}
			} else if (line.startsWith("SUBLEVEL")) {
				String pair[] = line.split(":=");
				if (pair.length == 2) {
					fSublevelVersion = pair[1].trim();
				}
			}
		}
		// The flag is set even when nothing was found, so Rules.mak is read at most once for each
		// manager.
		fMakefileRead = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#getConfigFile()
	 */
	public String getConfigFile() {
		return new File(fConfigDir, CONFIG_FILE).getAbsolutePath();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#getDefConfigFile()
	 */
	public String getDefConfigFile() {
		// The default config is looked for in the directory that holds the root Kconfig, not in
		// the config directory.
		return new File(new File(fRootKconfig).getParentFile(), DEFCONFIG_FILE).getAbsolutePath();
	}
}
