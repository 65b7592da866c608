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

public class WREVSPConfigManager extends AbstractConfigManager {

	public static final String CONFIG_FILE = ".autoconf"; //$NON-NLS-1$
	private static final String DEFCONFIG_FILE = "defconfig"; //$NON-NLS-1$
	
	private static final String CONFIG_START = "_WRS_CONFIG_"; //$NON-NLS-1$
	
	public WREVSPConfigManager(SymbolManager symbol, FileManager file, MenuManager menu, IFileValidator validator) {
		super(symbol, file, menu, validator);
	}

	@Override
	public boolean loadConfig(String sourceFile) throws IOException {
		File file = new File(sourceFile);
		if (!file.exists()) {
			return false;
		}
	
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			clearSymbols();
			String line = null;
			int lineNumber = 0;
			Symbol sym;
			while ((line = br.readLine()) != null) {
				
				lineNumber++;
				// ignore blank lines
				if (line.trim().length() == 0) {
					continue;
				}

				if (line.startsWith("#")) { //$NON-NLS-1$
					
					String config = null;
					int prefixIdx = line.indexOf(CONFIG_START);
					int notSetIdx = line.indexOf("is not set"); //$NON-NLS-1$
					if (prefixIdx != -1 && notSetIdx != -1) {
						config = line.substring(prefixIdx, notSetIdx - 1);
						config = config.substring(CONFIG_START.length());
					} else {
						//not a symbol, ignore.
						continue;
					}
					
					if (!config.isEmpty()) {
						sym = symManager.symFind(config);
						if (sym == null) {
							continue;
						}
						switch(sym.getType()) {
						case Symbol.S_BOOLEAN:
						case Symbol.S_TRISTATE:
							sym.getUser().setTristate(Symbol.no);
							sym.symResetNew();
							break;
						} // type
					}
				
				} else { // not blank, not comment, therefore it should be a symbol
					
					String config = null;
					String value = null;
					if (line.startsWith(CONFIG_START)) {
						int eqIdx = line.indexOf("="); //$NON-NLS-1$
						if (eqIdx == -1) {
							ErrorHandler.addConfigError("syntax error in file " + file.getAbsolutePath(), file, lineNumber, ErrorHandler.ErrorEntry.ERROR); //$NON-NLS-1$
							continue;
						}
						else{
							config = line.substring(CONFIG_START.length(), eqIdx);
							value = line.substring(eqIdx + 1, line.length());
						}
					}
					
					if (config == null) {
						continue; // failed.
					}
					
					sym = symManager.symFind(config);
					if (sym == null) {
						continue; // unknown symbol
					}
					
					switch(sym.getType()) {
					case Symbol.S_BOOLEAN:
						if (value.equals("y")) { //$NON-NLS-1$
							sym.getUser().setTristate(Symbol.yes);
							sym.symResetNew();
						} else if (value.equals("n")) { //$NON-NLS-1$
							sym.getUser().setTristate(Symbol.no);
							sym.symResetNew();
						}
						break;
					case Symbol.S_TRISTATE:
						if (value.equals("m")) { //$NON-NLS-1$
							sym.getUser().setTristate(Symbol.mod);
							sym.symResetNew();
						} else if (value.equals("y")) { //$NON-NLS-1$
							sym.getUser().setTristate(Symbol.yes);
							sym.symResetNew();
						} else if (value.equals("n")) { //$NON-NLS-1$
							sym.getUser().setTristate(Symbol.no);
							sym.symResetNew();
						}
						break;
					
					case Symbol.S_STRING: 
						value = getStringWithoutQuotes(value);
					
					// no break
					case Symbol.S_INT:
					case Symbol.S_HEX:
						if (symManager.symStringValid(sym, value)) {
							sym.getUser().setVal(value);
							sym.symResetNew();
						} else {
							ErrorHandler.addConfigError("symbol value " + value + " invalid for " + sym.getName(), file, lineNumber, ErrorHandler.ErrorEntry.ERROR); //$NON-NLS-1$ //$NON-NLS-2$
						}
						break;
					} // type
					

					if (sym.symIsChoiceValue() && sym.getUser() != null) {
						Property prop = sym.symGetChoiceProp();
						Symbol choiceSym = null;
						if (prop != null) {
							choiceSym = prop.propGetSymbol();
						}
						if (choiceSym != null && choiceSym.getUser() != null) {
							switch (sym.getUser().getTristate()) {
								case Symbol.yes:
									choiceSym.getUser().setVal(sym);
									break;
								default:
								break;
							} 
							choiceSym.getUser().setTristate( symManager.E_OR (choiceSym.getUser().getTristate(), sym.getUser().getTristate()));
							choiceSym.symResetNew();
						}
					} // choice symbols
				} // if comment/symbol
			} // for each line

			
			calcSymbolValues();			
			return true;
		} finally {
			br.close();
		}
	}

	@Override
	public String getHeaderFile() {
		return null;
	}

	/**
	 * Write Config Header
	 */
	@Override
	public void writeConfigHeader(Writer writer, boolean addTimeStamp, boolean writeHash) throws IOException {
		DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy"); //$NON-NLS-1$
		if (writeHash) {
			writer.write("/*\n * Automatically generated C config: do not edit\n"); //$NON-NLS-1$
			if (addTimeStamp) {
				writer.write(" * " + df.format(new Date()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writer.write(" */\n#define AUTOCONF_INCLUDED\n"); //$NON-NLS-1$
		} else {
			writer.write("#\n# Automatically generated file: do not edit\n"); //$NON-NLS-1$
			if (addTimeStamp) {
				writer.write("# " + df.format(new Date()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writer.write("#\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Write Comment
	 */
	private void writeConfigComment(Writer writer, String name, boolean writeHash) throws IOException {
		if (writeHash) {
			writer.write("\n/*\n * " + name + "\n */\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write("\n#\n# " + name + "\n#\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Write Config Line
	 */
	private void writeConfigLine(Writer writer, String name, String value, boolean writeHash) throws IOException {
		if (writeHash) {
			writer.write("#define " + CONFIG_START +  name + " " + value + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write(CONFIG_START + name + "=" + value + "\n"); //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Write Config Line Int
	 */
	@Override
	public void writeConfigLineInt(Writer writer, String name, String value, boolean writeHash) throws IOException {
		if (writeHash) {
			writer.write("#define " + CONFIG_START + name + " " + value + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write(CONFIG_START + name + "=" + value + "\n"); //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Write Config Line Hex
	 */
	@Override
	public void writeConfigLineHex(Writer writer, String name, String value, boolean writeHash) throws IOException {
		if (writeHash) {
			if (!value.startsWith("0x") && !value.startsWith("0X")) { //$NON-NLS-1$ //$NON-NLS-2$
				value = "0x" + value; //$NON-NLS-1$
			}
			writer.write("#define " + CONFIG_START + name + " " + value + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write(CONFIG_START + name + "=" + value + "\n"); //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * Write Config Line Yes
	 */
	private void writeConfigLineYes(Writer writer, String name, boolean writeHash) throws IOException {
		if (writeHash) {
			writer.write("#define " + CONFIG_START + name + " 1\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write(CONFIG_START + name + "=y\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Write Config Line Mod
	 */
	private void writeConfigLineMod(Writer writer, String name, boolean writeHash) throws IOException {
		if (writeHash) {
			writer.write("#define " + CONFIG_START + name + "_MODULE 1\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write(CONFIG_START + name + "=m\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Write Config No
	 */
	private void writeConfigLineNo(Writer writer, String name, boolean writeHash) throws IOException {
		if (writeHash) {
			writer.write("#undef " + CONFIG_START + name + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			writer.write("# " + CONFIG_START + name + " is not set\n");  }  //$NON-NLS-1$ //$NON-NLS-2$
	}


	@Override
	protected void writeConfig(Writer writer, Menu current, boolean writeHash) throws IOException {
		Iterator<Menu> menuIter = current.getMenuList().iterator();
		while (menuIter.hasNext()) {

			Menu child = menuIter.next();
			Symbol sym = child.getSymbol();
			if ( sym == null ) {
				if ( menuManager.menuIsVisible(child) ) {
					String prompt = child.menuGetPrompt();
					if (prompt != null) {
						writeConfigComment(writer, prompt, writeHash);
					}
				}
			} else if ( !(sym.symIsChoice()) && sym.symIsWrite() ) {
				
				int type = sym.getType();
				String strValue;
				
				sym.symResetWrite();

				switch(type) {
				case Symbol.S_BOOLEAN:
				case Symbol.S_TRISTATE:
					switch(sym.symGetTristateValue()) {
					case Symbol.no:
						writeConfigLineNo(writer, sym.getName(), writeHash);
						break;
					case Symbol.mod:
						writeConfigLineMod(writer, sym.getName(), writeHash);
						break;
					case Symbol.yes:
						writeConfigLineYes(writer, sym.getName(), writeHash);
						break;
					}
					break;
				case Symbol.S_INT:
					strValue = sym.symGetStringValue();
					writeConfigLineInt(writer, sym.getName(), strValue, writeHash);
					break;
				case Symbol.S_HEX:
					strValue = sym.symGetStringValue();
					writeConfigLineHex(writer, sym.getName(), strValue, writeHash);
					break;
				case Symbol.S_STRING:
					strValue = sym.symGetStringValue();
					writeConfigLine(writer, sym.getName(), "\"" + strValue + "\"", writeHash); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				} // type

				if (sym.symIsChoiceValue()) {
					Property prop = sym.symGetChoiceProp();
					Symbol choiceSym = null;
					if (prop != null) {
						choiceSym = prop.propGetSymbol();
					}
					if (choiceSym != null) {
						choiceSym.symResetWrite();
					}
				}

			}

			if(sym != null) {
				sym.symResetChanged();
			}
			
			if (child.getMenuList().size() != 0) {
				writeConfig(writer, child, writeHash);
			}
		}
	}

	@Override
	public String prependConfig() {
		return CONFIG_START;
	}

	@Override
	public String getConfigFile() {
		return new File(fConfigDir, CONFIG_FILE).getAbsolutePath();
	}

	@Override
	public String getDefConfigFile() {
		return new File(new File(fRootKconfig).getParentFile(), DEFCONFIG_FILE).getAbsolutePath();
	}

	@Override
	public boolean saveConfig(Object context) throws IOException{
		if(!validateEdit(context)){
			return false;
		}
		return saveConfig(context, false, true);
	}
}
