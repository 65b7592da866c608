/*
 * Holds one parsed property: its kind code, optional prompt or comment text, the expression it
 * carries, its visibility condition, and the symbol and menu it is attached to.
 */
package com.belretec.kcl.core;

public class Property extends KclObject {

	/**
	 * Property kind codes stored in type; typeToString gives each one its constant name.
	 */
	public static final int P_UNKNOWN = 0;
	public static final int P_PROMPT = 1; /* prompt "foo" & visibility condition */
	public static final int P_COMMENT = 2; /* text associated with a comment */
	public static final int P_MENU = 3; /* prompt associated with a menu or comment */
	public static final int P_DEFAULT = 4; /* default y/m/n & condition */
	public static final int P_CHOICE = 5; /* choice value */
	public static final int P_SELECT = 6; /* select BAR & visibility condition */
	public static final int P_RANGE = 7; /* range # # */
	public static final int P_IMPLY = 8; /* imply BAR & visibility condition */

	private Symbol sym;
	private int type; /* property type */
	private String text; /* prompt value */
	/**
	 * Visibility condition; Symbol.getDataText reads its expression from every property, so it is
	 * expected to be set.
	 */
	private Expression.ExpressionValue visible;
	private Expression expr;
	private Menu menu;

	@Override
	public String toString() {
		return " property type=" + typeToString()
				+ (getText() != null ? " text=" + getText() : "")
				+ (getExpr() != null ? " expr=" + getExpr() : "")
				+ (getVisible() != null ? " visible=" + getVisible() : "");
	}
	
	public String typeToString() {
		String str = "";

		// Codes outside 0 to 8 match no case and yield an empty string.
		switch (getType()) {
		case P_UNKNOWN:
			str = "P_UNKNOWN";
			break;
		case P_PROMPT:
			str = "P_PROMPT";
			break;
		case P_COMMENT:
			str = "P_COMMENT";
			break;
		case P_MENU:
			str = "P_MENU";
			break;
		case P_DEFAULT:
			str = "P_DEFAULT";
			break;
		case P_CHOICE:
			str = "P_CHOICE";
			break;
		case P_SELECT:
			str = "P_SELECT";
			break;
		case P_RANGE:
			str = "P_RANGE";
			break;
		case P_IMPLY:
			str = "P_IMPLY";
			break;
		}

		return str;
	}

	protected void setSym(Symbol sym) {
		this.sym = sym;
	}

	protected Symbol getSym() {
		return sym;
	}

	protected void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	protected void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	protected void setVisible(Expression.ExpressionValue visible) {
		this.visible = visible;
	}

	public Expression.ExpressionValue getVisible() {
		return visible;
	}

	protected void setExpr(Expression expr) {
		this.expr = expr;
	}

	public Expression getExpr() {
		return expr;
	}

	protected void setMenu(Menu menu) {
		this.menu = menu;
	}

	protected Menu getMenu() {
		return menu;
	}

	/**
	 * Returns the symbol on the left of the expression only when the expression is of symbol or
	 * choice kind; any other kind, or no expression, gives null.
	 */
	public Symbol propGetSymbol() {
		if (getExpr() != null
				&& (getExpr().getType() == Expression.E_SYMBOL || getExpr().getType() == Expression.E_CHOICE)) {
			return getExpr().getLeft().getFSymbol();
		}
		return null;
	}
}
