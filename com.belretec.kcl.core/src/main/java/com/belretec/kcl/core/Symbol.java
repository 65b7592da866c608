/*
 * Models one configuration symbol: its name, type, help, flag bits, properties, current and user
 * values, visibility, and the direct, reverse and implied dependency values that gate it. Flags
 * are a bitmask read and changed by the sym* helpers. The value and dependency holders are created
 * with the symbol, while the property list is created on first access. Lookup helpers scan the
 * properties for the first one of a given kind, and getDataText combines them with the
 * dependencies into a multi-line description. Symbols sort by name, ignoring case.
 */
package com.belretec.kcl.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Symbol extends KclObject implements Comparable<Symbol> {

	/**
	 * Symbol type codes; typeToString maps them to words and any other value to "null".
	 */
	public static final int S_UNKNOWN = 0;
	public static final int S_BOOLEAN = 1;
	public static final int S_TRISTATE = 2;
	public static final int S_INT = 3;
	public static final int S_HEX = 4;
	public static final int S_STRING = 5;

	/* tristate values */
	public static final int no = 0;
	/**
	 * Tristate levels are ordered no (0) < mod (1) < yes (2), which symIsChangable relies on when
	 * it compares levels numerically.
	 */
	public static final int mod = 1;
	public static final int yes = 2;

	/**
	 * These are bits kept in flags. SYMBOL_CONST is the mask of the three value bits, not a
	 * separate bit, so symIsConst is true when any of y, m or n is set, and symSetConst sets all
	 * three.
	 */
	public static final int SYMBOL_YES = 0x0001; /* Value: y */
	public static final int SYMBOL_MOD = 0x0002; /* Value: m */
	public static final int SYMBOL_NO = 0x0004; /* Value: n */
	public static final int SYMBOL_CONST = 0x0007; /* Value mask */
	public static final int SYMBOL_CHECK = 0x0008;
	public static final int SYMBOL_CHOICE = 0x0010; /* Choice */
	public static final int SYMBOL_CHOICEVAL = 0x0020; /* Choice Value */
	public static final int SYMBOL_VALID = 0x0080;
	public static final int SYMBOL_OPTIONAL = 0x0100; /* Choice is optional */
	public static final int SYMBOL_WRITE = 0x0200;
	public static final int SYMBOL_CHANGED = 0x0400;
	public static final int SYMBOL_NEW = 0x0800;
	public static final int SYMBOL_CHECKED = 0x2000;
	public static final int SYMBOL_CHECK_DONE = 0x4000;
	public static final int SYMBOL_WARNED = 0x8000;

	private String fName; /* name of the symbol */
	private String fHelp; /* help text */
	private int type; /* symbol type */

	/**
	 * Holds one value of a symbol: an object (cast to String for most types, and a Symbol for a
	 * choice's selection, as symGetDisplayValue expects) plus a tristate level.
	 */
	public static class SymbolValue {
		private Object val; /* value of the symbol */
		private int tristate;

		protected void setVal(Object val) {
			this.val = val;
		}

		public Object getVal() {
			return val;
		}

		protected void setTristate(int tri) {
			tristate = tri;
		}

		public int getTristate() {
			return tristate;
		}

		/**
		 * A level outside no, mod and yes gives an empty string.
		 */
		public String tristateToString() {
			if (tristate == Symbol.no)
				return "n";
			else if (tristate == Symbol.yes)
				return "y";
			else if (tristate == Symbol.mod)
				return "m";
			else
				return "";
		}

		@Override
		public String toString() {
			// A Symbol value is printed by name only, so its whole description and properties are
			// not nested here.
			if (getVal() != null) {
				if (getVal() instanceof Symbol) {
					return " tristate=" + tristateToString()
							+ " val=" + ((Symbol)getVal()).getName() + " ";
				} else {
					return " tristate=" + tristateToString()
							+ " val=" + getVal();
				}
			} else {
				return " tri=" + tristateToString() + " ";
			}
		}
	}

	/**
	 * Both start as empty holders, so getCurr and getUser return non-null unless a setter replaces
	 * them.
	 */
	private SymbolValue curr = new SymbolValue();
	private SymbolValue user = new SymbolValue();
	private int visible; /* visibility */
	private int flags; /* symbol flags */
	private List<Property> properties; /* list of properties */
	/**
	 * Dependency holders start non-null; getDataText and symIsChangable read them without null
	 * checks.
	 */
	private Expression.ExpressionValue dirDep = new Expression.ExpressionValue(); /* direct dependencies */
	private Expression.ExpressionValue revDep = new Expression.ExpressionValue(); /* reverse dependencies */
	private Expression.ExpressionValue implyDep = new Expression.ExpressionValue(); /* implied dependencies */

	/**
	 * Set by symSetChoiceValue; getChoiceSymbol returns it only while the choice-value flag is
	 * set.
	 */
	private Symbol choiceSymbol; /* choice this symbol is a value of */

	@Override
	public String toString() {
		return (getName() != null ? " name=" + getName() : "")
				+ " type=" + typeToString()
				+ (getProperties().size() != 0 ? " prop=" + getProperties()
						: "") + (getDirDep() != null ? " dir_dep=" + getDirDep()
						: "")
				+ (getRevDep() != null ? " rev_dep=" + getRevDep() : "")
				+ (getImplyDep() != null ? " imply_dep=" + getImplyDep()
						: "")
				+ (getCurr() != null ? " curr=" + getCurr() : "")
				+ (getUser() != null ? " user=" + getUser() : "")
				+ " visible=" + getVisible();
	}
	
	public String typeToString() {
		return typeToString(getType());
	}
	public String typeToString(int type) {
		String str = "";

		switch (type) {
		case S_UNKNOWN:
			str = "unknown";
			break;
		case S_BOOLEAN:
			str = "boolean";
			break;
		case S_TRISTATE:
			str = "tristate";
			break;
		case S_INT:
			str = "integer";
			break;
		case S_HEX:
			str = "hex";
			break;
		case S_STRING:
			str = "string";
			break;
		default:
			str = "null";
		}

		return str;
	}

	protected void setName(String name) {
		this.fName = name;
	}

	public String getName() {
		return fName;
	}

	protected void setHelp(String help) {
		this.fHelp = help;
	}

	public String getHelp() {
		return fHelp;
	}

	protected void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	protected void setFlags(int flags) {
		this.flags = flags;
	}

	protected int getFlags() {
		return flags;
	}

	protected void setCurr(SymbolValue curr) {
		this.curr = curr;
	}

	public SymbolValue getCurr() {
		return curr;
	}

	protected void setProperties(List<Property> properties) {
		this.properties = properties;
	}

	/**
	 * Created on first access, so callers always receive a list, and changes to that list change
	 * this symbol's properties.
	 */
	public List<Property> getProperties() {
		if (properties == null) {
			properties = new ArrayList<Property>();
		}
		return properties;
	}

	public boolean symIsChoice() {
		return ((getFlags() & SYMBOL_CHOICE) != 0);
	}

	public void symSetChoice() {
		setFlags(getFlags() | SYMBOL_CHOICE);
	}

	public boolean symIsOptional() {
		return ((getFlags() & SYMBOL_OPTIONAL) != 0);
	}

	public void symSetOptional() {
		setFlags(getFlags() | SYMBOL_OPTIONAL);
	}

	public boolean symIsChoiceValue() {
		return ((getFlags() & SYMBOL_CHOICEVAL) != 0);
	}

	public void symSetChoiceValue(Symbol s) {
		setFlags(getFlags() | SYMBOL_CHOICEVAL);
		choiceSymbol = s;
	}

	public Symbol getChoiceSymbol() {
		if (symIsChoiceValue()) {
			return choiceSymbol;
		}
		return null;
	}

	protected void setDirDep(Expression.ExpressionValue dirDep) {
		this.dirDep = dirDep;
	}

	protected Expression.ExpressionValue getDirDep() {
		return dirDep;
	}

	protected void setRevDep(Expression.ExpressionValue revDep) {
		this.revDep = revDep;
	}

	protected Expression.ExpressionValue getRevDep() {
		return revDep;
	}

	protected void setImplyDep(Expression.ExpressionValue implyDep) {
		this.implyDep = implyDep;
	}

	protected Expression.ExpressionValue getImplyDep() {
		return implyDep;
	}

	public int symGetTristateValue() {
		return getCurr().getTristate();
	}

	protected void setVisible(int visible) {
		this.visible = visible;
	}

	protected int getVisible() {
		return visible;
	}

	protected void setUser(SymbolValue user) {
		this.user = user;
	}

	public SymbolValue getUser() {
		return user;
	}

	/**
	 * Boolean and tristate symbols render their level as n, m or y. A level outside those, and
	 * every other type, returns the current value cast to String, which throws ClassCastException
	 * if it holds another class.
	 */
	public String symGetStringValue() {
		switch (getType()) {
		case S_BOOLEAN:
		case S_TRISTATE:
			int val = symGetTristateValue();
			switch (val) {
			case Symbol.no:
				return "n";
			case Symbol.mod:
				return "m";
			case Symbol.yes:
				return "y";
			default:
				return (String) getCurr().getVal();
			}
		default:
			return (String) getCurr().getVal();
		}
	}
	
	/**
	 * Returns the first prompt property, or null; the next two methods do the same for choice and
	 * menu properties.
	 */
	public Property symGetPromptProp() {
		Iterator<Property> nextProp = getProperties().iterator();
		Property p;
		while (nextProp.hasNext()) {
			p = nextProp.next();
			if (p.getType() == Property.P_PROMPT) {
				return p;
			}
		}
		return null;
	}
	
	public Property symGetChoiceProp() {
		Iterator<Property> nextProp = getProperties().iterator();
		Property p;
		while (nextProp.hasNext()) {
			p = nextProp.next();
			if (p.getType() == Property.P_CHOICE) {
				return p;
			}
		}
		return null;		
	}
	
	public Property symGetMenuProp() {
		Iterator<Property> nextProp = getProperties().iterator();
		Property p;
		while (nextProp.hasNext()) {
			p = nextProp.next();
			if (p.getType() == Property.P_MENU) {
				return p;
			}
		}
		return null;		
	}

	/*
	 * Returns the display value of the symbol. For a choice set to y this is
	 * the prompt (or else the name) of the selected symbol; otherwise the
	 * string value.
	 */
	public String symGetDisplayValue() {

		if (symIsChoice()) {
			if (getCurr().getTristate() == Symbol.yes) {
				Object o = getCurr().getVal();
				if (o != null) {
					// Only a Symbol value is shown by its prompt text or name; any other value
					// falls through to the string value.
					if (o instanceof Symbol) {
						Symbol currSymVal = (Symbol) o;
						Property p = currSymVal.symGetPromptProp();
						if (p != null) { return p.getText(); }
						return currSymVal.getName();
					}
				}
			}
		}
		return symGetStringValue();
	}

	public boolean symIsChanged() {
		return ((getFlags() & SYMBOL_CHANGED) != 0);
	}

	public void symSetChanged() {
		setFlags(getFlags() | SYMBOL_CHANGED);
	}

	public void symResetChanged() {
		setFlags(getFlags() & ~SYMBOL_CHANGED);
	}

	public boolean symIsValid() {
		return ((getFlags() & SYMBOL_VALID) != 0);
	}

	public void symSetValid() {
		setFlags(getFlags() | SYMBOL_VALID);
	}

	public void symResetValid() {
		setFlags(getFlags() & ~SYMBOL_VALID);
	}

	public boolean symIsWrite() {
		return ((getFlags() & SYMBOL_WRITE) != 0);
	}

	public void symSetWrite() {
		setFlags(getFlags() | SYMBOL_WRITE);
	}

	public void symResetWrite() {
		setFlags(getFlags() & ~SYMBOL_WRITE);
	}

	public boolean symIsNew() {
		return ((getFlags() & SYMBOL_NEW) != 0);
	}

	public void symSetNew() {
		setFlags(getFlags() | SYMBOL_NEW);
	}

	public void symResetNew() {
		setFlags(getFlags() & ~SYMBOL_NEW);
	}

	public boolean symIsWarned() {
		return ((getFlags() & SYMBOL_WARNED) != 0);
	}

	public void symSetWarned() {
		setFlags(getFlags() | SYMBOL_WARNED);
	}

	public void symResetWarned() {
		setFlags(getFlags() & ~SYMBOL_WARNED);
	}

	public boolean symIsConst() {
		return ((getFlags() & SYMBOL_CONST) != 0);
	}

	public void symSetConst() {
		setFlags(getFlags() | SYMBOL_CONST);
	}

	/**
	 * Changeable only when visibility exceeds the level forced by reverse dependencies; for
	 * example, visible yes (2) over a reverse level of mod (1) is true, while both at mod (1) is
	 * false.
	 */
	public boolean symIsChangable() {
		if (getVisible() > getRevDep().getTristate()) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Named symbols add the name's hash to the inherited hash, which matches equals: two named
		// symbols need both equal names and inherited equality.
		if (getName() != null) {
			return getName().hashCode()
					+ super.hashCode();
		}
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// If either symbol has no name, equality falls back to the inherited check alone.
		if (obj instanceof Symbol other
				&& (getName() != null && other.getName() != null)) {
			if (getName().equals(other.getName())
					&& super.equals(obj)) {
				return true;
			} else {
				return false;
			}
		}
		return super.equals(obj);
	}

	@Override
	public int compareTo(Symbol symbol) {
		if (this == symbol) return 0;
		if (symbol != null) {
			if (getName() != null && symbol.getName() != null) {
				return getName().compareToIgnoreCase(symbol.getName());
			} else if (getName() == null && symbol.getName() == null) {
				return 0;
			} else {
				return ((getName() == null)? 1 : -1);
			}
		}
		return 1;
	}

	/**
	 * Builds the text: name with display value, then type, then one line per prompt, menu,
	 * default, choice, select, range or imply property, each followed by its visibility
	 * dependencies, and finally direct, reverse and implied dependencies. Choice lines appear only
	 * for a choice symbol with an expression; unknown and comment properties add no line of their
	 * own.
	 */
	public String getDataText() {
		StringBuffer msg = new StringBuffer();
		msg.append("Symbol: " + getName() + " [=" + symGetDisplayValue()+ "]\n");
		msg.append("Type: " + typeToString() + "\n");
		Iterator<Property> nextProp = getProperties().iterator();
		Property p;
		while (nextProp.hasNext()) {
			p = nextProp.next();
			switch (p.getType()) {
				case Property.P_PROMPT:
				case Property.P_MENU:
					msg.append("Prompt: " + p.getText() + "\n");
					break;
				case Property.P_DEFAULT:
					// Default, select, range and imply properties are expected to carry an
					// expression, which is printed with its current values.
					msg.append("Default: " + p.getExpr().toStringWithValues() + "\n");
					break;
				case Property.P_CHOICE:
					if (symIsChoice() && p.getExpr() != null) {
						msg.append("Choice: " + p.getExpr().toStringWithValues() + "\n");
					}
					break;				
				case Property.P_SELECT:
					msg.append("Select: " + p.getExpr().toStringWithValues() + "\n");
					break;
				case Property.P_RANGE:
					msg.append("Range: " + p.getExpr().toStringWithValues() + "\n");
					break;
				case Property.P_IMPLY:
					msg.append("Imply: " + p.getExpr().toStringWithValues() + "\n");
					break;				
			}
			// This is read from every property, including unknown and comment kinds, so each
			// property needs a non-null visibility holder.
			if (p.getVisible().getExpr() != null) {
				msg.append("\tDependencies: "  + p.getVisible().getExpr().toStringWithValues() + "\n");
			}
		}
		if (getDirDep().getExpr() != null) {
			msg.append("\tDirect Dependencies: "  + getDirDep().getExpr().toStringWithValues() + "\n");			
		}
		if (getRevDep().getExpr() != null) {
			msg.append("\tReverse Dependencies: "  + getRevDep().getExpr().toStringWithValues() + "\n");
		}
		if (getImplyDep().getExpr() != null) {
			msg.append("\tImplied Dependencies: "  + getImplyDep().getExpr().toStringWithValues() + "\n");			
		}
		return msg.toString();
	}
}
