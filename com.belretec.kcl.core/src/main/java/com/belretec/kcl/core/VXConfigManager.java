package com.belretec.kcl.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * VXWorks configuration manager
 *
 */
public class VXConfigManager extends AbstractConfigManager {

	public static final String CONFIG_FILE = "vsb.config";
	
	/*
	 * Name of the default config file
	 */
	private static final String DEFCONFIG_FILE = "default.vxconfig";
	
	/*
	 * Beginning of each config
	 */
	private static final String CONFIG_START = "_WRS_CONFIG_";

	/**
	 * Create the VXConfigManager
	 * 
	 * @param sym the SymbolManager to associate with this
	 * @param fm the FileManager to associate with this
	 * @param mm the MenuManager to associate with this
	 * @param fileValidator the file validator to use
	 */
	public VXConfigManager(SymbolManager sym, FileManager fm, MenuManager mm,
			IFileValidator fileValidator) {
		super(sym, fm, mm, fileValidator);
		fCreateBackup = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.ConfigManager#loadConfig(java.lang.String)
	 */
	public boolean loadConfig(String fromFile) throws IOException {
		File file = new File(fromFile);
		if (!file.exists())
			return false;
		
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			clearSymbols();
			
			// read file line-by-line
			String line = null;
			int lineNumber = 0;
			while ((line = br.readLine()) != null) {
				lineNumber++;
				
				// ignore empty lines
				if (line.trim().length() == 0)
					continue;
				
				// if there's a leading #, check if the configuration
				// value is not set for a symbol
				if (line.startsWith("#")) {
					String config = null;

					// see if this line contains the "is not set" setting
					int idx = line.indexOf(CONFIG_START);
					int idx1 = line.indexOf("is not set");
					if (idx == -1 || idx1 == -1)
						continue;
					
					config = line.substring(idx, idx1 - 1);
					
					// ignore blank config
					config = config.substring(CONFIG_START.length());
					if (config.isEmpty()) 
						continue;
						
					Symbol symbol = symManager.symFind(config);
					if (symbol == null) 
						continue;
						
					// Symbol was found, make sure it's of the correct type 
					// and set the value to 'no'
					switch (symbol.getType()) {
					case Symbol.S_BOOLEAN:
					case Symbol.S_TRISTATE:
						symbol.getUser().setTristate(Symbol.no);
						symbol.symResetNew();
						break;
					}
					continue;
				}
	
				String config = null;
				String value = null;
				if (line.startsWith(CONFIG_START)) {
			
					// find the "=" between the symbol and its value
					int idx = line.indexOf("=");
					if (idx == -1) {
						// Should have found the '=' symbol. Not so.
						// A syntax error has occurred
						String errorMsg = "syntax error in file " + file.getAbsolutePath();
						ErrorHandler.addConfigError(errorMsg, file, 
								lineNumber, ErrorHandler.ErrorEntry.ERROR);
						continue;
					} 
			
					// new line found, set config and value
					config = line.substring(CONFIG_START.length(), idx);
					value = line.substring(idx + 1, line.length());
				}
				
				if (config == null) continue;
				
				Symbol symbol = symManager.symFind(config);
				if (symbol == null)
					continue;
	
				// we got symbol now. figure how to set the value
				switch (symbol.getType()) {
				case Symbol.S_TRISTATE:
					if (value.equals("m")) {
						symbol.getUser().setTristate(Symbol.mod);
						symbol.symResetNew();
						break;
					}
					/* no break */
					                        
				case Symbol.S_BOOLEAN:
					{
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
					value = getStringWithoutQuotes(value);
				// No break!
				case Symbol.S_INT:
				case Symbol.S_HEX:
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
			
				if (symbol.symIsChoiceValue() && symbol.getUser() != null) {
					Property prop = symbol.symGetChoiceProp();
					Symbol choiceSymbol = null;
					if (prop != null)
						choiceSymbol = prop.propGetSymbol();
				
					if (choiceSymbol != null && choiceSymbol.getUser() != null) {
						switch (symbol.getUser().getTristate()) {
						case Symbol.yes:
							choiceSymbol.getUser().setVal(symbol);
							break;
							
						default:
							break;
						}
						choiceSymbol.getUser().setTristate(
								symManager.E_OR(choiceSymbol.getUser().getTristate(),
										symbol.getUser().getTristate()));
						
						choiceSymbol.symResetNew();
					}
				}
			}
			calcSymbolValues();
			return true;
		} finally {
			br.close();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#saveConfig(java.lang.Object)
	 */
	public boolean saveConfig(Object context) throws IOException {
		if (!validateEdit(context))
			return false;
		
		return saveConfig(context, false, true);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.ConfigManager#getHeaderFile()
	 */
	public String getHeaderFile() {
		return new File(fConfigDir, getHeaderFileLocation()).getAbsolutePath();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#writeConfigHeader(java.io.Writer, boolean, boolean)
	 */
	public void writeConfigHeader(Writer writer, boolean useTimestamp, 
			boolean cStyle) throws IOException {
		DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
		
		if (cStyle) {
			writer.write("/*\n * Automatically generated C config: do not edit\n");
			if (useTimestamp) {
				writer.write(" * " + df.format(new Date()) + "\n");
			}
			writer.write(" */\n#define AUTOCONF_INCLUDED\n");
		} else {
			writer.write("#\n# Automatically generated file: do not edit\n");
			if (useTimestamp) {
				writer.write("# " + df.format(new Date()) + "\n");
			}
			writer.write("#\n");
		}
	}

	/**
	 * Write the given comment to the given writer
	 * 
	 * @param writer the writer to write to
	 * @param prompt the comment
	 * @param cStyle true if the header should be C style, false otherwise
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
	    	writer.write("#define " + CONFIG_START + config + " " + value + "\n");
    	} else {
    		writer.write(CONFIG_START + config + "=" + value + "\n");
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
	    if (cStyle) {
	    	writer.write("#define " + CONFIG_START + config + " " + value + "\n");
    	} else {
    		writer.write(CONFIG_START + config + "=" + value + "\n");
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
	    if (cStyle) {
	    	if (!value.startsWith("0x") && !value.startsWith("0X")) {
	    		value = "0x" + value;
	    	}
	    	writer.write("#define " + CONFIG_START + config + " " + value + "\n");
    	} else {
    		writer.write(CONFIG_START + config + "=" + value + "\n");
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
			writer.write("#define " + CONFIG_START + config + " 1\n");
		} else {
			writer.write(CONFIG_START + config + "=y\n");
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
			writer.write("#define " + CONFIG_START + config + "_MODULE 1\n");
		} else {
			writer.write(CONFIG_START + config + "=m\n");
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
			writer.write("#undef " + CONFIG_START + config + "\n");
		} else {
			writer.write("# " + CONFIG_START + config + " is not set\n");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#writeConfig(java.io.Writer, com.belretec.kcl.core.Menu, boolean)
	 */
	protected void writeConfig(Writer writer, Menu menu, boolean cStyle) throws IOException {
		Iterator<Menu> nextMenu = menu.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			
			Symbol sym = m.getSymbol();
			if (sym == null) {
				if (menuManager.menuIsVisible(m)) {
					String prompt = m.menuGetPrompt();
					if (prompt != null) {
						writeConfigComment(writer, prompt, cStyle);
					}
				}
			} else if (!sym.symIsChoice() && sym.symIsWrite()) {
				int type = sym.getType();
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
					writeConfigLine(writer, sym.getName(), "\"" + stringValue + "\"", cStyle);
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
					Symbol cs = null;
					if (prop != null) {
						cs = prop.propGetSymbol();
					}
					
					if (cs != null) {
						cs.symResetWrite();
					}
			
				}
			}
			
			if (sym != null) {
				sym.symResetChanged();
			}
		
			if (m.getMenuList().size() != 0) 
				writeConfig(writer, m, cStyle);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#prependConfig()
	 */
	public String prependConfig() {
		return CONFIG_START;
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
		return new File(new File(fRootKconfig).getParentFile(), DEFCONFIG_FILE).getAbsolutePath();
	}

	/**
	 * Get the location of the VX autoconf.h file relative to the project
	 * directory
	 * 
	 * @return the relative location
	 */
	private String getHeaderFileLocation() {
		return new StringBuilder("h").append(File.separator)
			.append("config").append(File.separator)
			.append("autoconf.h").toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.belretec.kcl.core.AbstractConfigManager#validateEdit(java.lang.Object)
	 */
	public boolean validateEdit(Object context) throws IOException {
		if (!super.validateEdit(context))
			return false;
		return true;
	}
}
