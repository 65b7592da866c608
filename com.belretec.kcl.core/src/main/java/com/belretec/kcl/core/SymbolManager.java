/*
 * Keeps the symbol table of a tristate (n/m/y) configuration model and computes each symbol's
 * value, visibility and dependency state. Each name maps either to a single Symbol (the built-in
 * y, n and m, or environment constants) or to a List of same-named symbols told apart by
 * constness, while nameless choice symbols go in a separate list. symCalcValue works out one
 * symbol at a time, using symCalcVisibility, symCalcChoice and the ExpressionManager to evaluate
 * dependency expressions. The setters store the user's value, clear every valid flag and run
 * recalcAllSyms, which computes MODULES first, then every symbol, then has the MenuManager refresh
 * menus. init must run before lookups, and both managers must be set before any calculation.
 */
package com.belretec.kcl.core;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SymbolManager {

	/**
	 * Maps a name to either a Symbol (stored directly by init and initEnvSymbols) or a
	 * List<Symbol> (built by symLookup). symLookup adds at most one constant and one non-constant
	 * symbol to each list, so a list holds a name's constant and variable forms side by side.
	 */
	private Map<String, Object> fSymbols = new HashMap<String, Object>();
	/**
	 * Symbols looked up with a null name; they have no key in fSymbols and are reachable only
	 * through getSymbolsIterator.
	 */
	private List<Symbol> fChoiceSymbols = new ArrayList<Symbol>();
	/**
	 * The four built-in constants are built once in the constructor and keep their identity across
	 * init calls; symCalcValue compares against them with equals.
	 */
	private Symbol symbolYes;
	private Symbol symbolNo;
	private Symbol symbolMod;
	private Symbol symbolEmpty;
	
	/**
	 * MODULES symbol created by init; recalcAllSyms calculates it first and caches its tristate in
	 * modulesVal.
	 */
	private Symbol modulesSym;
	/**
	 * Cached MODULES tristate read by symGetType and symCalcVisibility; it holds Java's default of
	 * 0 until recalcAllSyms first sets it.
	 */
	private int modulesVal;
	
	/**
	 * Both managers stay null until their setters are called; value, visibility and default
	 * calculations call exprManager, and getDependingSyms and recalcAllSyms call menuManager.
	 */
	private ExpressionManager exprManager = null;
	private MenuManager menuManager = null;
	
	/**
	 * Builds the y, n, m and empty constants, each already flagged valid so symCalcValue never
	 * recalculates them; they enter the table only when init runs.
	 */
	public SymbolManager() {
		// Create empty, yes, mod, and no symbols
		symbolYes = new Symbol();
		symbolYes.setName("y");
		symbolYes.getCurr().setVal("y");
		symbolYes.getCurr().setTristate(Symbol.yes);
		symbolYes.setFlags(Symbol.SYMBOL_VALID | Symbol.SYMBOL_YES);
		
		symbolNo = new Symbol();
		symbolNo.setName("n");	
		symbolNo.getCurr().setVal("n");
		symbolNo.getCurr().setTristate(Symbol.no);
		symbolNo.setFlags(Symbol.SYMBOL_VALID | Symbol.SYMBOL_NO);
		
		symbolMod = new Symbol();
		symbolMod.setName("m");	
		symbolMod.getCurr().setVal("m");
		symbolMod.getCurr().setTristate(Symbol.mod);
		symbolMod.setFlags(Symbol.SYMBOL_VALID | Symbol.SYMBOL_MOD);
		
		// The empty symbol is never put in fSymbols; symCalcValue copies its value and tristate as
		// the starting point for int, hex and string symbols.
		symbolEmpty = new Symbol();
		symbolEmpty.setName("");
		symbolEmpty.getCurr().setVal("");
		symbolEmpty.getCurr().setTristate(Symbol.no);
		symbolEmpty.setFlags(Symbol.SYMBOL_VALID);
	}
	
	/**
	 * Clearing discards every symbol added earlier, including environment symbols, so init has to
	 * precede initEnvSymbols and all lookups.
	 */
	public void init() {
		fSymbols.clear();
		// Add no, mod, and yes symbols
		fSymbols.put(symbolYes.getName(), symbolYes);
		fSymbols.put(symbolNo.getName(), symbolNo);
		fSymbols.put(symbolMod.getName(), symbolMod);
		
		modulesSym = symLookup("MODULES", false, 0, null);
	}
	
	/**
	 * Adds each environment entry as a valid constant whose value is the variable's string. Call
	 * it after init, since init clears the table.
	 */
	public void initEnvSymbols(Map<String, String> envMap) {
		
		// No environment variables found
		if (envMap == null || envMap.keySet().size() == 0)
			return;
		
		// Load up the environment variables into the symbol table
		for (Map.Entry<String, String> envMapEntry : envMap.entrySet()) {
			Symbol envSymbol = new Symbol();
			envSymbol.setName(envMapEntry.getKey());
			envSymbol.getCurr().setVal(envMapEntry.getValue());
			envSymbol.setFlags(Symbol.SYMBOL_VALID | Symbol.SYMBOL_CONST);
			
			// put replaces any entry with this name, including a list built by symLookup;
			// afterwards lookups of the name return this single constant for both constant and
			// non-constant requests.
			fSymbols.put(envSymbol.getName(), envSymbol);
		}
	}
	
	/**
	 * Flattens the mixed table into a fresh list, expanding List entries and appending the
	 * nameless choice symbols last. Because the result is a copy, changes to the table while a
	 * caller iterates do not disturb the iteration. Map order is HashMap order, so callers must
	 * not rely on declaration order.
	 */
	public synchronized Iterator<Symbol> getSymbolsIterator() {
		Iterator<Object> nextSymbolList = fSymbols.values().iterator();
		
		List<Symbol> flatSymbols = new ArrayList<Symbol>();
		
		while (nextSymbolList.hasNext()) {
			Object o = nextSymbolList.next();
			
			if (o instanceof List) {
				@SuppressWarnings("unchecked")
				List<Symbol> l = (List<Symbol>) o;
				flatSymbols.addAll(l);
			} else if (o instanceof Symbol) {
				flatSymbols.add((Symbol) o);
			}
		}

		flatSymbols.addAll(fChoiceSymbols);
		
		return flatSymbols.iterator();
	}

	public Symbol getModulesSym() {
		return modulesSym;
	}
	
	public Symbol getSymbolYes() {
		return symbolYes;
	}
	
	public Symbol getSymbolNo() {
		return symbolNo;
	}

	public Symbol getSymbolMod() {
		return symbolMod;
	}
	
	public Symbol getSymbolEmpty() {
		return symbolEmpty;
	}
	
	/**
	 * Same as the two-argument form, plus the source line and file where the symbol was first
	 * seen.
	 */
	private Symbol createSymbol(String name, boolean isconst, int lineNumber, String currentFile) {
		Symbol sym = createSymbol(name, isconst);
		sym.setLine(lineNumber);
		sym.setFile(currentFile);
		return sym;
	}
	
	/**
	 * A new symbol has type S_UNKNOWN and the new flag set with warned, changed, write and valid
	 * cleared. Clearing valid makes the first symCalcValue call compute it, and the new flag makes
	 * symCalcValue use defaults instead of user values until a setter clears it.
	 */
	private Symbol createSymbol(String name, boolean isconst) {
		Symbol sym = new Symbol();

		sym.setName(name);
		sym.setType(Symbol.S_UNKNOWN);
		
		// New symbols start out unwritten and not yet calculated (see symCalcValue)
		sym.symSetNew();
		sym.symResetWarned();
		sym.symResetChanged();
		sym.symResetWrite();
		sym.symResetValid();
		
		// Check for constant
		if (isconst)
		{
			sym.symSetConst();
		}
		return sym;
	}
	
	/**
	 * Finds or creates a symbol. A null name always creates a new anonymous symbol and appends it
	 * to fChoiceSymbols, so such symbols are never shared. A single-Symbol entry is returned
	 * whatever isconst says. Otherwise the first list member whose constness matches isconst is
	 * returned, and if none matches, a new one is appended. Example: two calls with ("FOO", false)
	 * return the same symbol, while a later ("FOO", true) adds a second, constant FOO to the same
	 * list.
	 */
	@SuppressWarnings("unchecked")
	public synchronized Symbol symLookup(String name, boolean isconst, int lineNumber, String currentFile) {
		
		Symbol sym = null;
		
		// Handle null name
		if (name == null) {
			
			sym = createSymbol(null, isconst, lineNumber, currentFile);			
			fChoiceSymbols.add(sym);
			
		} else {
			
			List<Symbol> equalSyms = null;
	
			if (fSymbols.containsKey(name)) {
				Object o = fSymbols.get(name);
				if (! (o instanceof List)) {
					sym = (Symbol) o;
					return sym;
				}
				
				equalSyms = (List<Symbol>) o;
				Iterator<Symbol> nextSym = equalSyms.iterator();
				while (nextSym.hasNext()) {
					sym = nextSym.next();
					
					// Each list member scanned that has no file yet takes the current file and
					// line, even when it turns out not to match the requested constness.
					if (sym.getFile() == null) {
						sym.setFile(currentFile);
						sym.setLine(lineNumber);
					}
					
					if (isconst) {
						if (sym.symIsConst()) {
							return sym;
						}
					} else {
						if (! sym.symIsConst()) {
							return sym;
						}
					}
				}
			} else {
				equalSyms = new ArrayList<Symbol>();
			}
	
			sym = createSymbol(name, isconst, lineNumber, currentFile);
			equalSyms.add(sym);
			// Needed when the list was just created; for an existing list it stores the same
			// object again.
			fSymbols.put(name, equalSyms);
		}
		
		return sym;
	}
	
	@SuppressWarnings("unchecked")
	public synchronized Symbol symLookup(String name, boolean isconst) {

		Symbol sym = null;

		// Handle null name
		if (name == null) {

			sym = createSymbol(null, isconst);			
			fChoiceSymbols.add(sym);

		} else {

			// If this is an environment variable, get rid of the $( and )
			if (name.startsWith("$(")) {
				name = name.substring(2, name.length() - 1);
			}
			
			List<Symbol> equalSyms = null;

			if (fSymbols.containsKey(name)) {
				Object o = fSymbols.get(name);
				if (! (o instanceof List)) {
					sym = (Symbol) o;
					return sym;
				}
				
				equalSyms = (List<Symbol>) o;
				Iterator<Symbol> nextSym = equalSyms.iterator();
				while (nextSym.hasNext()) {
					sym = nextSym.next();
					
					if (isconst) {
						if (sym.symIsConst()) {
							return sym;
						}
					} else {
						if (! sym.symIsConst()) {
							return sym;
						}
					}
				}
			} else {
				equalSyms = new ArrayList<Symbol>();
			}

			sym = createSymbol(name, isconst);
			equalSyms.add(sym);
			fSymbols.put(name, equalSyms);
		}

		return sym;
	}
	
	/**
	 * Returns the single Symbol stored under the name, or the first non-constant member of its
	 * list; returns null when the name is absent or only a constant exists. Nothing is created.
	 */
	public synchronized Symbol symFind(String name) {
		// Handle null name
		if (name == null) {
			return null;
		}
		
		Symbol sym = null;
		
		if (fSymbols.containsKey(name)) {
			Object o = fSymbols.get(name);
			if (! (o instanceof List)) {
				sym = (Symbol) o;
				return sym;
			}
			
			@SuppressWarnings("unchecked")
			List<Symbol> equalSyms = (List<Symbol>) o;
			Iterator<Symbol> nextSym = equalSyms.iterator();
			while (nextSym.hasNext()) {
				sym = nextSym.next();
				
				if (sym.symIsConst()) {
					continue;
				}
				return sym;
			}
		}
		
		return null;
	}
	
	/**
	 * Counterpart of symFind that returns the first constant list member; a single-Symbol entry is
	 * returned even when it is not constant.
	 */
	public synchronized Symbol symFindConst(String name) {
		// Handle null name
		if (name == null) {
			return null;
		}
		
		Symbol sym = null;
		
		if (fSymbols.containsKey(name)) {
			Object o = fSymbols.get(name);
			if (! (o instanceof List)) {
				sym = (Symbol) o;
				return sym;
			}
			
			@SuppressWarnings("unchecked")
			List<Symbol> equalSyms = (List<Symbol>) o;
			Iterator<Symbol> nextSym = equalSyms.iterator();
			while (nextSym.hasNext()) {
				sym = nextSym.next();
				
				if (! sym.symIsConst()) {
					continue;
				}
				return sym;
			}
		}
		
		return null;
	}
	
	/**
	 * Checks that str has the right form for the symbol's declared type, without looking at
	 * ranges. An empty string on a boolean or tristate symbol makes charAt(0) throw
	 * StringIndexOutOfBoundsException. S_UNKNOWN and any other type are rejected.
	 */
	public boolean symStringValid(Symbol sym, String str) {
		// Check against the symbol type
		switch (sym.getType()) {
		case Symbol.S_BOOLEAN:
		case Symbol.S_TRISTATE:
		{
			// Only the first character is checked: y, n or m in either case
			switch (str.charAt(0)) {
			case 'y':
			case 'Y':
			case 'n':
			case 'N':
			case 'm':
			case 'M':
			{
				return true;
			}	
			
			}
			return false;
		}
		case Symbol.S_INT:
		{
			try {
				BigInteger value = new BigInteger(str, 10);
				// Negative numbers fail, and because longValue keeps only the low 64 bits, a value
				// such as 2^63 also reads as negative and is rejected.
				if (value.longValue() >= 0) {
					return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		case Symbol.S_HEX:
		{
			try {
				// A 0x or 0X prefix is optional: "0x1F" and "1F" both parse to 31 and pass.
				if (str.startsWith("0x") || str.startsWith("0X")) {
					str = str.substring(2);
				}
				
				BigInteger value = new BigInteger(str, 16);
				if (value.longValue() >= 0) {
					return true;
				} else {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		case Symbol.S_STRING:
 		{
			return true;
		}
		default:
		{
			return false;
		}
		}
	}
	
	/**
	 * Check the dependencies and property visibility for this symbol.
	 * 
	 * @param sym	The symbol to check
	 * 
	 * @return true iff there were no errors found and false otherwise
	 */
	public boolean symCheckProp(Symbol sym)
	{
		// Stops at the first problem found, logging one warning and returning false, so later
		// properties of the same symbol are not checked.
		for (Iterator<Property> nextProp = sym.getProperties().iterator(); nextProp.hasNext(); ) {
			Property prop = nextProp.next();
	
			switch (prop.getType()) {
			case Property.P_SELECT:
			case Property.P_IMPLY:
			{
				String use = Property.P_SELECT == prop.getType() ? "select" : "imply";

				// A select or imply with no target symbol is skipped; a target still of S_UNKNOWN
				// type is accepted along with boolean and tristate.
				Symbol sym2 = prop.propGetSymbol();

				if (sym2 != null) {
					if (sym.getType() != Symbol.S_BOOLEAN && sym.getType() != Symbol.S_TRISTATE) {
						ErrorHandler.addParseError("config symbol " + sym.getName() + " uses " + use + ", but is not boolean or tristate", sym, ErrorHandler.ErrorEntry.WARNING);
						return false;
					} else if (sym2.getType() != Symbol.S_UNKNOWN
							&& sym2.getType() != Symbol.S_BOOLEAN
							&& sym2.getType() != Symbol.S_TRISTATE) {
						ErrorHandler.addParseError(sym2.getName() + " has wrong type. '" + use + "' only accept arguments of boolean and tristate type", sym, ErrorHandler.ErrorEntry.WARNING);
						return false;
					}
				}
				
				break;
			}				
			case Property.P_DEFAULT:
			{
				// For int, hex and string symbols a default must be a plain symbol reference
				// (E_SYMBOL), because symCalcValue copies the default symbol's value instead of
				// evaluating an expression.
				if ((sym.getType() == Symbol.S_INT
						|| sym.getType() == Symbol.S_HEX
						|| sym.getType() == Symbol.S_STRING
						) && prop.getExpr().getType() != Expression.E_SYMBOL) {
					ErrorHandler.addParseError("default for config symbol " + sym.getName() + " must be a single symbol", sym, ErrorHandler.ErrorEntry.WARNING);
					return false;
				}
				break;
			}
			case Property.P_RANGE:
			{
				if (sym.getType() == Symbol.S_INT
						|| sym.getType() == Symbol.S_HEX
						) {
					break;
				}
				ErrorHandler.addParseError(sym.getName() + " range is only allowed for int or hex symbols", sym, ErrorHandler.ErrorEntry.WARNING);
				return false;
			}
			}
		}
		
		return true;
	}
	
	/**
	 * Computes the symbol's current value from visibility, reverse and implied dependencies, the
	 * user's value and its defaults, setting the write and changed flags as it goes. The valid
	 * flag memoizes the result until symClearAllValid resets it.
	 */
	public void symCalcValue(Symbol sym)
	{
		if (sym == null)
		{
			return;
		}
		
		// Don't re-calculate symbols that are already valid
		if (sym.symIsValid())
		{
			return;
		}
		
		// These are the constants for yes, no, mod, and empty which shouldn't be re-calculated
		if (sym.equals(getSymbolMod())
				|| sym.equals(getSymbolNo())
				|| sym.equals(getSymbolEmpty())
				|| sym.equals(getSymbolYes()))
		{
			return;
		}
		
		// Flag the symbol as calculated
		sym.symSetValid();
		
		// Save the old value
		Symbol.SymbolValue oldval = sym.getCurr();
		Symbol.SymbolValue newval;
		
		// Booleans and tristates start from n's value and int, hex and string from the empty
		// value. Any other type, such as S_UNKNOWN, takes its own name as value with tristate n
		// and stays flagged valid.
		switch (sym.getType()) {
		case Symbol.S_BOOLEAN:
		case Symbol.S_TRISTATE:
		{
			newval = new Symbol.SymbolValue();
			newval.setTristate(symbolNo.getCurr().getTristate());
			newval.setVal(symbolNo.getCurr().getVal());
			break;
		}
		case Symbol.S_INT:
		case Symbol.S_HEX:
		case Symbol.S_STRING:
		{
			newval = new Symbol.SymbolValue();
			newval.setTristate(symbolEmpty.getCurr().getTristate());
			newval.setVal(symbolEmpty.getCurr().getVal());
			break;
		}		
		default: // Other symbols take their own name as value
		{
			sym.getCurr().setVal(sym.getName());
			sym.getCurr().setTristate(Symbol.no);
			return;
		}
		}
		
		// Choice values will be written to when the user selects a different symbol,
		// so we don't write-reset them here
		if (! sym.symIsChoiceValue()) {
			sym.symResetWrite();
		}
		
		// Visibility and the direct, reverse and implied dependency levels must be current before
		// the value is chosen, since every branch below reads them.
		symCalcVisibility(sym);
		
		// Installing newval now means anything that reads this symbol during the rest of the
		// calculation sees the value in progress, not the previous one.
		sym.setCurr(newval);
		switch (symGetType(sym)) {
		case Symbol.S_BOOLEAN:
		case Symbol.S_TRISTATE:
		{
			// A visible choice value is y exactly when the owning choice's current value is this
			// symbol; symCalcValue stores that selection on the choice further down.
			if (sym.symIsChoiceValue()
					&& sym.getVisible() == Symbol.yes) {			
				Property prop = sym.symGetChoiceProp();

				if (prop != null) {
					if (prop.propGetSymbol().getCurr().getVal() instanceof Symbol) {
						newval.setTristate(prop.propGetSymbol().getCurr().getVal().equals(sym) ? Symbol.yes : Symbol.no);
					}
				}
			} else {
				// Writable when it is visible or something selects it. The value is the user's
				// choice or else the default raised by imply, then clamped by E_AND with
				// visibility and raised by E_OR with the reverse dependency. Example: a user value
				// of y with visibility m and reverse dependency n gives min(y,m)=m and then
				// max(m,n)=m; a user value of n with reverse dependency m gives m.
				if (E_OR(sym.getVisible(), sym.getRevDep().getTristate()) != Symbol.no)
				{					
					sym.symSetWrite();
					
					// Get preference from user if a property value was previously specified
					if (! sym.symIsNew())
					{
						// Take the user's value (either y, n, or m)
						newval.setTristate(sym.getUser().getTristate());
					} 
					else if (! sym.symIsChoice()) // If it is new and is not a choice, then use the default
					{
						Property prop = symGetDefaultProp(sym);
						if (prop != null)
						{
							newval.setTristate(exprManager.exprCalcValue(prop.getExpr()));
						}
						// an implying symbol raises the default
						newval.setTristate(E_OR(newval.getTristate(), sym.getImplyDep().getTristate()));
					}
					
					// Limit by visibility, but never below the reverse dependencies
					newval.setTristate(E_OR(E_AND(newval.getTristate(), sym.getVisible()), sym.getRevDep().getTristate()));
				}
				else if (! sym.symIsChoice())	// Not a choice and not directly visible or rev depended on
				{
					// Even when hidden and unselected, an active default or a non-n imply still
					// sets the value and marks it for writing, with no visibility limit.
					Property prop = symGetDefaultProp(sym);
					if (prop != null)
					{
						sym.symSetWrite();

						newval.setTristate(exprManager.exprCalcValue(prop.getExpr()));
					}

					if (sym.getImplyDep() != null
							&& sym.getImplyDep().getExpr() != null
							&& sym.getImplyDep().getTristate() != Symbol.no
							)
					{
						sym.symSetWrite();

						newval.setTristate(E_OR(newval.getTristate(), sym.getImplyDep().getTristate()));
					}
				}
			}
			// m becomes y for symbols acting as booleans (symGetType) and for symbols implied to
			// y.
			if (newval.getTristate() == Symbol.mod && (symGetType(sym) == Symbol.S_BOOLEAN
					|| sym.getImplyDep().getTristate() == Symbol.yes
					)) {
				newval.setTristate(Symbol.yes);
			}
			if (oldval == null || oldval.getTristate() != newval.getTristate()) {
				sym.symSetChanged();
			}
			break;
		}
		case Symbol.S_INT:
		case Symbol.S_HEX:
		case Symbol.S_STRING:
		{
		    // A visible int, hex or string symbol that the user has set takes the user's string. A
		    // new or invisible one falls through to the first active default.
		    if (sym.getVisible() != Symbol.no) {
		        sym.symSetWrite();

		        // Take the user's value if the symbol isn't new
		        if (! sym.symIsNew())
		        {
		            newval.setVal(sym.getUser().getVal());

		            if (oldval == null || oldval.getVal() == null || ! oldval.getVal().equals(newval.getVal()))
		            {
		                sym.symSetChanged();
		            }
		            break;
		        }
		    }
		    
		    // Otherwise take the value of the default symbol
		    Property prop = symGetDefaultProp(sym);
		    if (prop != null)
		    {
		        // The default's symbol is calculated first so its value is current; if there is no
		        // active default or it names no symbol, the value stays the empty string taken
		        // from the empty symbol.
		        Symbol ds = prop.propGetSymbol();
		        if (ds != null)
		        {
		            sym.symSetWrite();
		            symCalcValue(ds);
		            newval.setVal(ds.getCurr().getVal());

		            if (oldval == null || oldval.getVal() == null || ! oldval.getVal().equals(newval.getVal()))
		            {
		                sym.symSetChanged();
		            }
		        }
		    }
		    break;
		}
		default:
		{	
		}
		}
		
		// Replace the value with our new value
		sym.setCurr(newval);
	
		// For a choice set to y, the selected member symbol (or null) is stored as the choice's
		// value. The choice's write and changed flags are then copied to each member.
		if (sym.symIsChoice()) {			
			if (newval.getTristate() == Symbol.yes) {
				// Get a default that is visible in the current selected choice
				sym.getCurr().setVal(symCalcChoice(sym));
			}

			int flags = sym.getFlags() & (Symbol.SYMBOL_WRITE | Symbol.SYMBOL_CHANGED);

			// Pass the choice's flags on to every symbol that belongs to this choice
			Property prop = sym.symGetChoiceProp();
			if (prop != null) {
				Expression e = prop.getExpr();
				// The choice expression is a chain: each node's right side names one member symbol
				// and its left side leads to the rest, ending at null.
				while (e != null) {

					e.getRight().getFSymbol().setFlags(e.getRight().getFSymbol().getFlags() | flags);

					if ((flags & Symbol.SYMBOL_CHANGED) != 0) {
						e.getRight().getFSymbol().symSetChanged();
					}

					e = e.getLeft().getExpr();
				}
			}
		}
	}
	
	/**
	 * Visibility is the E_OR, that is the maximum, of the visibility expressions of the prompt
	 * properties (those with text), each value also being stored on its property. If a
	 * non-tristate symbol, or any symbol while MODULES is n, comes out m, it is raised to y; for
	 * example a boolean whose prompts evaluate to n and m becomes y.
	 */
	public void symCalcVisibility(Symbol sym) {
		int tri = Symbol.no;
		Iterator<Property> nextProp = sym.getProperties().iterator();
		while (nextProp.hasNext()) {
			Property p = nextProp.next();
			if (p.getText() == null) {
				continue;
			}

			p.getVisible().setTristate(exprManager.exprCalcValue(p.getVisible().getExpr()));
			tri = E_OR(tri, p.getVisible().getTristate());
		}
		
		if (tri == Symbol.mod && (sym.getType() != Symbol.S_TRISTATE || getModulesVal() == Symbol.no)) {
			tri = Symbol.yes;
		}
		
		if (sym.getVisible() != tri) {
			sym.setVisible(tri);
		}
		
		/* Determine dir_dep */
		if (sym.symIsChoiceValue()) {
			return;
		}
		
		// With no direct dependency expression the level is y, and m is treated as y.
		tri = Symbol.yes;
		if (sym.getDirDep() != null && sym.getDirDep().getExpr() != null) {
			tri = exprManager.exprCalcValue(sym.getDirDep().getExpr());
		}		
		if (tri == Symbol.mod) {
			tri = Symbol.yes;
		}
		
		if (sym.getDirDep() != null && sym.getDirDep().getTristate() != tri) {
			sym.getDirDep().setTristate(tri);
		}
		
		/* Determine rev_dep */
		tri = Symbol.no;
		if (sym.getRevDep() != null && sym.getRevDep().getExpr() != null)
			tri = exprManager.exprCalcValue(sym.getRevDep().getExpr());
		if (tri == Symbol.mod && symGetType(sym) == Symbol.S_BOOLEAN)
			tri = Symbol.yes;
		if (sym.getRevDep() != null && sym.getRevDep().getTristate() != tri)
			sym.getRevDep().setTristate(tri);
		
		/* Determine implied_rev_dep */
		tri = Symbol.no;
		// The implied dependency is evaluated only while the direct dependency is non-n.
		if (sym.getImplyDep() != null && sym.getImplyDep().getExpr() != null && 
				sym.getDirDep() != null && sym.getDirDep().getTristate() != Symbol.no)
		{
			tri = exprManager.exprCalcValue(sym.getImplyDep().getExpr());
		}
		if (tri == Symbol.mod && symGetType(sym) == Symbol.S_BOOLEAN)
			tri = Symbol.yes;
		if (sym.getImplyDep() != null && sym.getImplyDep().getTristate() != tri)
			sym.getImplyDep().setTristate(tri);
		
	}
	
	/**
	 * Picks the member a choice should select, trying three sources in turn: the user's earlier
	 * selection, then each default whose condition is active, then each member in the choice
	 * chain. The first candidate whose visibility is not n wins, and its visibility is
	 * recalculated before testing. If nothing qualifies, the choice's tristate is set to n and
	 * null is returned, which symCalcValue stores as the choice's value.
	 */
	public Symbol symCalcChoice(Symbol sym)
	{
		// Always check user value first
		if (sym.getUser() != null)
		{
			// For a choice, the user value holds the chosen member Symbol, put there by
			// symSetTristateValue.
			Symbol defaultSym = (Symbol) sym.getUser().getVal();
			if (defaultSym != null)
			{
				symCalcVisibility(defaultSym);

				if (defaultSym.getVisible() != Symbol.no)
				{
					return defaultSym;
				}
			}
		}

		// Find another default from the default properties
		Iterator<Property> nextProp = sym.getProperties().iterator();
		while (nextProp.hasNext()) {
			Property p = nextProp.next();
			if (p.getType() == Property.P_DEFAULT)
			{
				p.getVisible().setTristate(exprManager.exprCalcValue(p.getVisible().getExpr()));

				if (p.getVisible().getTristate() == Symbol.no)
				{
					continue;
				}

				Symbol defaultSym = p.propGetSymbol();

				if (defaultSym != null)
				{
					symCalcVisibility(defaultSym);

					if (defaultSym.getVisible() != Symbol.no)
					{
						return defaultSym;
					}
				}
			}
		}

		// Find another default from choice symbols
		Property prop = sym.symGetChoiceProp();
		if (prop != null)
		{
			Expression e = prop.getExpr();
			while (e != null)
			{
				Symbol defaultSym = e.getRight().getFSymbol();
				symCalcVisibility(defaultSym);

				if (defaultSym.getVisible() != Symbol.no)
				{
					return defaultSym;
				}
				e = e.getLeft().getExpr();
			}
		}

		// No possible default choices, so take null
		sym.getCurr().setTristate(Symbol.no);
		return null;
	}
	
    /**
     * Returns the type the symbol acts as now, which differs from getType only when a tristate
     * acts as a boolean.
     */
    public int symGetType(Symbol sym)
    {
    	int type = sym.getType();
    	
		// Visible choice values and tristates without modules act as booleans
		if (type == Symbol.S_TRISTATE)
		{
			if (sym.symIsChoiceValue()
					&& sym.getVisible() == Symbol.yes)
			{
				type = Symbol.S_BOOLEAN;
			} 
			else if (getModulesVal() == Symbol.no) // Handle global modules
			{
				type = Symbol.S_BOOLEAN;
			}
		}
    	
		return type;
    }

    
	/**
	 * Tristate OR as the larger of the two levels; for example E_OR(m, y) is y.
	 */
	public int E_OR(int dep1, int dep2)
	{
		return (dep1 > dep2 ? dep1 : dep2);
	}
	
	/**
	 * Tristate AND as the smaller of the two levels; for example E_AND(y, m) is m.
	 */
	public int E_AND(int dep1, int dep2)
	{
		return (dep1 < dep2 ? dep1 : dep2);
	}
	
	/**
	 * Subtracting from 2 mirrors a value in 0..2, swapping 0 and 2 and leaving 1 unchanged.
	 */
	public int E_NOT(int dep)
	{
		return (2-dep);
	}
	
	public void setExprManager(ExpressionManager exprManager)
	{
		this.exprManager = exprManager;
	}
	
	protected ExpressionManager getExprManager()
	{
		return exprManager;
	}
	
	/**
	 * Returns the first default in declaration order whose condition does not evaluate to n, so
	 * earlier defaults win. As a side effect it stores each checked condition's result on the
	 * property.
	 */
	public Property symGetDefaultProp(Symbol sym)
	{
		Iterator<Property> nextProp = sym.getProperties().iterator();
		while (nextProp.hasNext()) {
			Property p = nextProp.next();
			if (p.getType() == Property.P_DEFAULT)
			{
				p.getVisible().setTristate(exprManager.exprCalcValue(p.getVisible().getExpr()));

				if (p.getVisible().getTristate() != Symbol.no)
				{
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns every default property in declaration order, active or not, without evaluating
	 * anything.
	 */
	public Property[] symGetAllDefaultProps(Symbol sym)
	{
		List<Property> props = new ArrayList<Property>();
		
		Iterator<Property> nextProp = sym.getProperties().iterator();
		while (nextProp.hasNext()) {
			Property p = nextProp.next();
			if (p.getType() == Property.P_DEFAULT) {
				props.add(p);
			}
		}
		
		return props.toArray(new Property[props.size()]);
	}
	
	/**
	 * Like symGetDefaultProp but for range properties: the first range whose condition is active
	 * decides the bounds.
	 */
	public Property symGetRangeProp(Symbol sym)
	{
		Iterator<Property> nextProp = sym.getProperties().iterator();
		while (nextProp.hasNext()) {
			Property p = nextProp.next();
			if (p.getType() == Property.P_RANGE)
			{
				p.getVisible().setTristate(exprManager.exprCalcValue(p.getVisible().getExpr()));
				if (p.getVisible().getTristate() != Symbol.no)
				{
					return p;
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks for dependency cycles starting from each constant-free, typed symbol not yet visited,
	 * returning false at the first cycle found. Flags are not cleared here, so a second call skips
	 * symbols already marked checked.
	 */
	public boolean symCheckDeps() {
		Iterator<Symbol> nextSymbol = getSymbolsIterator();
		while (nextSymbol.hasNext())
		{
			Symbol s = nextSymbol.next();
			if (s.symIsConst() || s.getType() == Symbol.S_UNKNOWN)
			{
				continue;
			}
			
			if ((s.getFlags() & Symbol.SYMBOL_CHECKED) == 0)
			{
				if (symCheckDeps(s) != null) {
					return false;
				}
			}
			// Marking the top-level symbol done makes any later walk that reaches it return at
			// once.
			s.setFlags(s.getFlags() | Symbol.SYMBOL_CHECK_DONE);
		}
		
		return true;
	}
	
	/**
	 * Walks an expression and runs the per-symbol cycle check on each symbol it references,
	 * returning the first symbol found on a cycle or null.
	 */
	private Symbol symCheckExprDeps(Expression e) {
		Symbol sym;
		
		if (e == null)
		{
			return null;
		}
		
		switch (e.getType())
		{
		case Expression.E_OR:
		case Expression.E_AND:
		{
			if (e.getLeft().getExpr() != null)
			{
				sym = symCheckExprDeps(e.getLeft().getExpr());
				if (sym != null)
				{
					return sym;
				}
			}
			if (e.getRight().getExpr() != null)
			{
				return symCheckExprDeps(e.getRight().getExpr());
			}
		}
		case Expression.E_NOT:
		{
			if (e.getLeft().getExpr() != null)
			{
				return symCheckExprDeps(e.getLeft().getExpr());
			}
		}
		case Expression.E_EQUAL:
		case Expression.E_UNEQUAL:
		{
			if (e.getLeft().getFSymbol() != null)
			{
				sym = symCheckDeps(e.getLeft().getFSymbol());
				if (sym != null)
				{
					return sym;
				}
			}
			if (e.getRight().getFSymbol() != null)
			{
				return symCheckDeps(e.getRight().getFSymbol());
			}
		}
		case Expression.E_SYMBOL:
		{
			if (e.getLeft().getFSymbol() != null) {
				return symCheckDeps(e.getLeft().getFSymbol());
			}
		}	
		}
		return null;
	}
	
	/**
	 * Depth-first search in which the CHECK flag marks symbols on the current path. Example: A
	 * depends on B and B on A; checking A marks A, walking into B marks B, and B's expression
	 * reaches A while A is still marked, so a warning names A and A is returned up the chain.
	 */
	private Symbol symCheckDeps(Symbol sym) {
		Symbol sym2 = null;
		
		{
			if ((sym.getFlags() & Symbol.SYMBOL_CHECK_DONE) != 0)
			{
				return null;
			}
			
			if ((sym.getFlags() & Symbol.SYMBOL_CHECK) != 0)
			{
				ErrorHandler.addParseError("Found recursive dependency: " + sym.getName(), sym, ErrorHandler.ErrorEntry.WARNING);
				sym.symSetWarned();
				return sym;
			}
			
			// Mark the symbol as being checked before walking its dependencies
			sym.setFlags(sym.getFlags() | Symbol.SYMBOL_CHECKED | Symbol.SYMBOL_CHECK);

			Iterator<Property> nextProp = sym.getProperties().iterator();
			while (nextProp.hasNext()) {
				Property p = nextProp.next();
				// Choice, select and imply properties point away from the symbol rather than
				// toward what it depends on, so they are not followed.
				if (p.getType() == Property.P_CHOICE
						|| p.getType() == Property.P_SELECT
						|| p.getType() == Property.P_IMPLY) {
					continue;
				}

				Expression e = p.getVisible().getExpr();
				if (e != null) {						
					sym2 = symCheckExprDeps(e);
					if (sym2 != null) {
						break;
					}
				}

				// Check the expressions of defaults for non-choice symbols
				if (p.getType() == Property.P_DEFAULT
						&& !sym.symIsChoice())
				{
					e = p.getExpr();
					if (e != null)
					{
						sym2 = symCheckExprDeps(p.getExpr());
						if (sym2 != null)
						{
							break;
						}
					}
				}
			}
		}
		
		// Cleared on every exit path after the walk, so only symbols on the path being walked
		// carry CHECK.
		sym.setFlags(sym.getFlags() & ~Symbol.SYMBOL_CHECK);
				
		// No circular dependency found unless sym2 is set
		return sym2;
	}
	
	/**
	 * Checks that str is valid for the type and lies inside the active range, bounds included. A
	 * null string passes and string symbols always pass; boolean, tristate and unknown types fail.
	 */
	public boolean symStringWithinRange(Symbol sym, String str) {
	    if (str == null)
	    {
	        return true;
	    }

	    switch (sym.getType())
	    {
	        case Symbol.S_STRING:
	        {
	            return true;
	        }

	        case Symbol.S_INT:
	        {
	            if (! symStringValid(sym, str)) {
	                return false;
	            }

	            // Without an active range any valid number passes; otherwise both bounds come from
	            // the range expression's left and right symbols.
	            BigInteger val = new BigInteger(str, 10);
	            Property prop = symGetRangeProp(sym);

	            if (prop == null) {
	                return true;
	            }

	            String leftValStr = null;
	            // A bound symbol with no value contributes its own name as the number, so the name
	            // must then be a decimal literal. Example: range 1 to 10 accepts "5" and rejects
	            // "11".
	            if (prop.getExpr().getLeft().getFSymbol().getCurr().getVal() == null) {
	                leftValStr = prop.getExpr().getLeft().getFSymbol().getName();
	            } else {
	                leftValStr = prop.getExpr().getLeft().getFSymbol().getCurr().getVal().toString();
	            }

	            BigInteger leftVal = new BigInteger(leftValStr, 10);

	            String rightValStr = null;
	            if (prop.getExpr().getRight().getFSymbol().getCurr().getVal() == null) {
	                rightValStr = prop.getExpr().getRight().getFSymbol().getName();
	            } else {
	                rightValStr = prop.getExpr().getRight().getFSymbol().getCurr().getVal().toString();
	            }

	            BigInteger rightVal = new BigInteger(rightValStr, 10);

	            if (val.compareTo(leftVal) < 0
	                    || val.compareTo(rightVal) > 0)
	            {
	                // Value is outside of allowable range
	                return false;
	            } else { // Value is within allowable range
	                return true;
	            }
	        }
	        case Symbol.S_HEX:
	        {
	            if (! symStringValid(sym, str)) {
	                return false;
	            }

	            // The value and both bounds may carry a 0x prefix and are compared as base-16
	            // numbers. Example: range 0x10 to 0xFF accepts "0x20", that is 32 within 16..255.
	            if (str.startsWith("0x") || str.startsWith("0X")) {
	                str = str.substring(2);
	            }
	            
	            BigInteger val = new BigInteger(str, 16);// 16 = hex
	            Property prop = symGetRangeProp(sym);

	            if (prop == null) {
	                return true;
	            }

	            String leftValStr = null;
	            if (prop.getExpr().getLeft().getFSymbol().getCurr().getVal() == null) {
	                leftValStr = prop.getExpr().getLeft().getFSymbol().getName();
	            } else {
	                leftValStr = prop.getExpr().getLeft().getFSymbol().getCurr().getVal().toString();
	            }
	            if (leftValStr.startsWith("0x") || leftValStr.startsWith("0X")) {
	                leftValStr = leftValStr.substring(2);
	            }

	            BigInteger leftVal = new BigInteger(leftValStr, 16);

	            String rightValStr = null;
	            if (prop.getExpr().getRight().getFSymbol().getCurr().getVal() == null) {
	                rightValStr = prop.getExpr().getRight().getFSymbol().getName();
	            } else {
	                rightValStr = prop.getExpr().getRight().getFSymbol().getCurr().getVal().toString();
	            }
	            if (rightValStr.startsWith("0x") || rightValStr.startsWith("0X")) {
	                rightValStr = rightValStr.substring(2);
	            }

	            BigInteger rightVal = new BigInteger(rightValStr, 16);

	            if (val.compareTo(leftVal) < 0
	                    || val.compareTo(rightVal) > 0)
	            {
	                // Value is outside of allowable range
	                return false;
	            } else { // Value is within allowable range
	                return true;
	            }
	        }
	        default:
	        {
	            return false;
	        }
	    }
	}

	/**
	 * Decides whether the user may set a boolean or tristate symbol to val. The tests run in
	 * order: it must be visible, not m on a boolean or on a symbol implied to y, and only y for a
	 * visible choice value.
	 */
	public boolean symTristateWithinRange(Symbol sym, int val) {
	    int type = symGetType(sym);

	    if (sym.getVisible() == Symbol.no) {
	        return false;
	    }

	    if (type != Symbol.S_BOOLEAN && type != Symbol.S_TRISTATE)
	    {
	        return false;
	    }

	    // Booleans can't be set to 'm'
	    if (type == Symbol.S_BOOLEAN && val == Symbol.mod) {
	        return false;
	    }

	    // Must be visible above the reverse dependencies to use a direct value
	    if (sym.getVisible() <= sym.getRevDep().getTristate()) {
	        return false;
	    }

	    // A symbol implied to 'y' can't be set to 'm'
	    if (sym.getImplyDep().getTristate() == Symbol.yes && val == Symbol.mod) {
	        return false;
	    }

	    // If the symbol is visible and is a choice value, then it can only
	    // be assigned to 'y'.
	    if (sym.symIsChoiceValue() && sym.getVisible() == Symbol.yes) {
	        if (val == Symbol.yes) {
	            return true; // User wants to select choice value prompt
	        } else {
	            return false; // Can't directly assign other 'n' or 'm' to symbols in choices
	        }
	    }

	    // The value must lie between the reverse dependencies and the visibility
	    if (val >= sym.getRevDep().getTristate() && val <= sym.getVisible()) {
	        return true;
	    } else {
	        return false;
	    }

	}
	
	/**
	 * Constants and untyped symbols keep their valid flag, so recalcAllSyms does not touch them.
	 */
	public void symClearAllValid() {
		Iterator<Symbol> nextSymbol = getSymbolsIterator();
		while (nextSymbol.hasNext())
		{
			Symbol s = nextSymbol.next();
			if (s.symIsConst() || s.getType() == Symbol.S_UNKNOWN)
			{
				continue;
			}
			s.symResetValid();
		}
	}
	
	/**
	 * Changing MODULES changes how every tristate acts, so every typed, non-constant symbol is
	 * flagged as changed.
	 */
	private void symSetAllChanged() {
		Iterator<Symbol> nextSymbol = getSymbolsIterator();
		while (nextSymbol.hasNext())
		{
			Symbol s = nextSymbol.next();
			if (s.symIsConst() || s.getType() == Symbol.S_UNKNOWN)
			{
				continue;
			}
			s.symSetChanged();
		}				
	}
	
	/**
	 * Steps through n, m and y in a cycle and keeps the first value symSetTristateValue accepts.
	 * Example: a boolean at n rejects m and accepts y. If nothing else is accepted, the loop
	 * returns to the old value, which is always accepted because an unchanged value skips the
	 * range check.
	 */
	public int symToggleTristateValue(Symbol sym) {
	    int oldval = sym.symGetTristateValue();
	    int newval = oldval;

	    do {
	        switch (newval) {
	            case Symbol.no:
	                newval = Symbol.mod; // n -> m
	                break;
	            case Symbol.mod:
	                newval = Symbol.yes; // m -> y
	                break;
	            case Symbol.yes:
	                newval = Symbol.no; // y -> n
	                break;
	        }
	    } while (!symSetTristateValue(sym, newval) && oldval != newval);

	    return newval;
	}

	/**
	 * Applies a user value and recalculates everything when it changes; returns false only when a
	 * different value fails symTristateWithinRange.
	 */
	public boolean symSetTristateValue(Symbol sym, int val) {
	    int oldval = sym.symGetTristateValue();

	    if (oldval != val && !symTristateWithinRange(sym, val)) {
	        return false;
	    }

	    // Clearing the new flag makes symCalcValue use the user value from now on instead of
	    // defaults.
	    if (sym.symIsNew()) {
	        sym.symResetNew();
	        sym.symSetChanged();
	    }

	    // Selecting a choice member records it as the owning choice's user value, which
	    // symCalcChoice tries first.
	    if (sym.symIsChoiceValue() && val == Symbol.yes) {
	        Property prop = sym.symGetChoiceProp();
	        Symbol cs = null;
	        if (prop != null) {
	            cs = prop.propGetSymbol();
	        }

	        Symbol oldChoiceSym = null;

	        if (cs != null) {
	            oldChoiceSym = (Symbol) cs.getUser().getVal();
	            if (!sym.equals(oldChoiceSym)) {
	                cs.getUser().setVal(sym);
	                cs.symResetNew();
	                cs.symSetChanged();
	            }
	        }
	    }

	    // Only a real change invalidates and recalculates every symbol; setting the same value
	    // again leaves the table as it is.
	    if (oldval != val) {
	        sym.getUser().setTristate(val);
	        sym.symSetChanged();
	        symClearAllValid();
	        if (sym.equals(getModulesSym())) {
	            symSetAllChanged();
	        }
	        recalcAllSyms();
	    }

	    return true;
	}
	
	/**
	 * Applies a user string to an int, hex or string symbol after validation and range checking,
	 * recalculating everything only when the stored string changes.
	 */
	public boolean symSetStringValue(Symbol sym, String newval) {
	    switch (sym.getType()) {
	        case Symbol.S_BOOLEAN:
	        case Symbol.S_TRISTATE:
	            return false;
	        default:
	            break;
	    }

	    if (!symStringWithinRange(sym, newval)) {
	        return false;
	    }

	    if (sym.symIsNew()) {
	        sym.symResetNew();
	        sym.symSetChanged();
	    }

	    String oldVal = (String) sym.getUser().getVal();
	    if (!newval.equals(oldVal)) {
	        sym.getUser().setVal(newval);
	        sym.symSetChanged();
	        symClearAllValid();
	        recalcAllSyms();
	    }

	    return true;
	}

	/**
	 * @param modulesVal the modulesVal to set
	 */
	private void setModulesVal(int modulesVal) {
		this.modulesVal = modulesVal;
	}

	/**
	 * @return the modulesVal
	 */
	private int getModulesVal() {
		return modulesVal;
	}
	
	/**
	 * Reports whether any typed, non-constant symbol has its changed flag set, stopping at the
	 * first one.
	 */
	public boolean valueChanged() {
		
		Iterator<Symbol> nextSymbol = getSymbolsIterator();
		while (nextSymbol.hasNext())
		{
			Symbol s = nextSymbol.next();
			if (s.symIsConst() || s.getType() == Symbol.S_UNKNOWN)
			{
				continue;
			}
			
			if (s.symIsChanged())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param checkSym
	 * @param e - Expression object using to check
	 * @param m - List of symbol\choice referencing "checkSym"
	 * @param checkedSyms - List of symbols that has been already checked by
	 *     dependency tracing
	 * @param allCheckedSyms - List of checked symbols
	 * @param showAll
	 */
	private boolean symCheckExprDepending(Symbol checkSym, Expression e,
			List<Symbol> m, List<Symbol> checkedSyms, List<Symbol> allCheckedSyms,
			boolean showAll)
	{
		// Recurses through OR, AND and NOT, and hands the symbols of comparisons and plain
		// references to getDependingSyms. The || stops at the first side that reports a
		// dependency, so symbols reached only from the right side are then not added to m.
		if (e == null)
			return false;
		switch (e.getType()) {
            case Expression.E_OR:
            case Expression.E_AND:
            {
                if (symCheckExprDepending(checkSym, e.getLeft().getExpr(), m, checkedSyms, allCheckedSyms, showAll)
                    ||
                    symCheckExprDepending(checkSym, e.getRight().getExpr(), m, checkedSyms, allCheckedSyms, showAll)) {
                    return true;
                }
                return false;
            }
            case Expression.E_NOT:
            {
                return symCheckExprDepending(checkSym, e.getLeft().getExpr(), m, checkedSyms, allCheckedSyms, showAll);
            }
            case Expression.E_EQUAL:
            case Expression.E_UNEQUAL:
            {
                if (getDependingSyms(checkSym, e.getLeft().getFSymbol(),
                        m, checkedSyms, allCheckedSyms, showAll)
                        || getDependingSyms(checkSym, e.getRight().getFSymbol(),
                        m, checkedSyms, allCheckedSyms, showAll)) {
                    return true;
                } else {
                    return false;
                }
            }
            case Expression.E_SYMBOL:
            {
                return getDependingSyms(checkSym, e.getLeft().getFSymbol(),
                        m, checkedSyms, allCheckedSyms, showAll);
            }
            default:
            {
                break;
            }
        }
		return false;		
	}
	
	/**
	 * Prints each non-choice symbol's name on its own line to standard error.
	 */
	public void printSymbolList(List<Symbol> syms) {
		Iterator<Symbol> nextSym = syms.iterator();
		while (nextSym.hasNext()) {
			Symbol s = nextSym.next();
			// Skip choices
			if (!s.symIsChoice())
			{
				System.err.println(s.getName());
			}
		}
	}
	
	/**
	 * Get a list of symbols referencing the checkSym given an expression "e"
	 * 
	 * @param checkSym	The symbol we are trying to find dependent symbols for
	 * @param sym	The top level symbol which references checkSym and we are
	 *     walking the dependency tree for
	 * @param m	Return list of symbols that references checkSym.  Note 'sym' will
	 *     be added to list if sym references checkSym.
	 * @param checkedSyms	List of symbols that are being checked by the design
	 *     prompt dependency tree walker
	 * @param allCheckedSyms	List of symbols that were checked by design prompt
	 *     dependency walker
	 * @param showAll	true if we should ignore design prompt visibility and
	 *     show all prompts for each symbol.
	 * 
	 * @return	true if 'sym' depends on checkSym and false otherwise
	 */
	private boolean getDependingSyms(Symbol checkSym, Symbol sym, List<Symbol> m, List<Symbol> checkedSyms, List<Symbol> allCheckedSyms,
			boolean showAll) {

		// Skip constant symbols since we don't care about these
		if (sym.symIsConst()) {
			// Constant, self and untyped symbols end the walk at once and are never added to the
			// checked lists.
			return false;
		}

		// Remove itself from list
		if (sym.equals(checkSym))
		{
			return false;
		}
		
		if (sym.getType() == Symbol.S_UNKNOWN)
		{
			return false;
		}
		
		// If this symbol's menu isn't visible, then don't include
		// it in the list
		if (!showAll) {
			// Needs a menu manager whenever showAll is false.
			Menu menu = menuManager.getMenuOfSymbol(sym);
			if (menu != null)
				if (!menuManager.menuIsVisible(menu))
					return false;
		}
		
		// Both lists record the symbol before its prompt condition is walked.
		checkedSyms.add(sym);
		allCheckedSyms.add(sym);

		Property p = sym.symGetPromptProp();
		if (p != null) {
			Expression dep = p.getVisible().getExpr();
				
			if (dep != null) {
				
				// A direct reference to checkSym in the prompt condition counts, and so does a
				// reference through any symbol whose own prompt depends on checkSym, which makes
				// the result transitive; m never receives the same symbol twice.
				if (exprManager.exprDependsSymbol(dep, checkSym))
				{
					if (m.contains(sym) == false)
					{
						m.add(sym);
					}
					return true;
				}
				
				// Follow the symbols the prompt depends on
				if (symCheckExprDepending(checkSym, dep, m, checkedSyms, allCheckedSyms, showAll))
				{
					if (m.contains(sym) == false) {
						m.add(sym);
					}
					return true;
				}
			}
		}

		// A symbol that did not lead to checkSym is taken back out of checkedSyms, while
		// allCheckedSyms keeps every symbol visited.
		checkedSyms.remove(sym);
		return false;
	}
	
	/**
	 * Returns at most one expression: the condition on the symbol's prompt. The list is empty when
	 * there is no prompt or the prompt is unconditional.
	 */
	public List<Expression> getPromptDependsOn(Symbol checkSym) {
		
		List<Expression> dependsOnList = new ArrayList<Expression>();
		
		Property p = checkSym.symGetPromptProp();
		if (p != null)
		{
			Expression dep = p.getVisible().getExpr();
			if (dep != null)
			{
				dependsOnList.add(dep);
			}
		}
		
		return dependsOnList;
	}
	
	/**
	 * Same as getPromptDependsOn, but for the symbol's menu property.
	 */
	public List<Expression> getMenuDependsOn(Symbol checkSym) {
		
		List<Expression> dependsOnList = new ArrayList<Expression>();
		
		Property p = checkSym.symGetMenuProp();
		if (p != null)
		{
			Expression dep = p.getVisible().getExpr();
			if (dep != null)
			{
				dependsOnList.add(dep);
			}
		}
		
		return dependsOnList;
	}
	
	/**
	 * Get list of dependencies for the default property.  The dependency list
	 * is Expression objects.
	 * 
	 * @param checkSym
	 * @param p 
	 * @return list of dependencies
	 */
	public List<Expression> getDefaultDependsOn(Symbol checkSym, Property p) {
		
		List<Expression> dependsOnList = new ArrayList<Expression>();

		// The condition takes priority; the default's own value expression is used only when the
		// default has no condition.
		Expression dep = p.getVisible().getExpr();
		if (dep != null) {
			dependsOnList.add(dep);
		}
		else
		{
			dep = p.getExpr();
			if (dep != null)
			{
				dependsOnList.add(dep);
			}
		}
		
		return dependsOnList;
	}
	
	/**
	 * Applies the same condition-or-value rule to each default in declaration order, whether or
	 * not it is active now.
	 */
	public List<Expression> getAllDefaultDependsOn(Symbol checkSym) {
		
		List<Expression> dependsOnList = new ArrayList<Expression>();

		Property[] props = symGetAllDefaultProps(checkSym);
		for (int i=0; i<props.length; i++) {
			Property p = props[i];
			Expression dep = p.getVisible().getExpr();
			if (dep != null) {
				dependsOnList.add(dep);
			}
			else
			{
				dep = p.getExpr();
				if (dep != null)
				{
					dependsOnList.add(dep);
				}
			}
		}
		
		return dependsOnList;
	}
	
	/**
	 * Wraps the symbol's reverse dependency expression, that is what selects it, in a list that is
	 * empty when there is none.
	 */
	public List<Expression> getReverseDepends(Symbol checkSym) {
		
		List<Expression> dependsOnList = new ArrayList<Expression>();
		
		Expression dep = checkSym.getRevDep().getExpr();
		if (dep != null)
		{
			dependsOnList.add(dep);
		}
		
		return dependsOnList;
	}
	
	/**
	 * Symbols still flagged valid are skipped by symCalcValue, so callers clear the flags first
	 * with symClearAllValid, as both setters do.
	 */
	public void recalcAllSyms() {
		// The modules symbol is calculated first since the other symbols'
		// types depend on it.
		symCalcValue(getModulesSym());
	    // Caching the result here lets symGetType and symCalcVisibility see the new MODULES value
	    // while the other symbols are calculated.
	    setModulesVal(getModulesSym().getCurr().getTristate());
		Iterator<Symbol> nextSymbol = getSymbolsIterator();
		while (nextSymbol.hasNext()) {
			Symbol s = nextSymbol.next();
			if (s.symIsConst() || s.getType() == Symbol.S_UNKNOWN)
			{
				continue;
			}
			
			symCalcValue(s);
		}
		
		// Recalculate menu visibility after symbols are calculated since menus depend
		// on symbols
		getMenuManager().recalcAllMenus();
	}

	public void setMenuManager(MenuManager mm)
	{
		menuManager  = mm;
	}
	
	protected MenuManager getMenuManager()
	{
		return menuManager;
	}

	/**
	 * Menu form of getPromptDependsOn: returns the menu prompt's condition, if any, as the only
	 * element.
	 */
	public List<Expression> getPromptDependsOn(Menu checkMenu) {
		
		List<Expression> dependsOnList = new ArrayList<Expression>();
		
		Property p = checkMenu.getPrompt();
		if (p != null)
		{
			Expression dep = p.getVisible().getExpr();
			if (dep != null)
			{
				dependsOnList.add(dep);
			}
		}
		
		return dependsOnList;
	}
	
}
