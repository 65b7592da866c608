/*
 * Builds and queries a menu tree. Children are first gathered in a temporary list, then setupLinks
 * turns those lists into first-child and next-sibling links that getMenuList walks. The displayed
 * prompt comes from the prompt property or else the symbol name, and it drives hashing and the
 * case-insensitive ordering. getDataText and toString describe a menu as text.
 */
package com.belretec.kcl.core;

import java.util.ArrayList;
import java.util.List;

public class Menu extends KclObject implements Comparable<Menu> {

	// symbol associated with this menu menuentry
	private Symbol fSymbol;

	// prompt property of this menu
	private Property fPrompt;

	// parent menu -- NULL if root
	private Menu fParent;

	private List<Menu> fMenuList;
	
	// first child menu
	private Menu fList;

	// next sibling menu
	private Menu fNext;

	private Expression fDeps;
	
	private Expression visibility;
	
	private int flags;

	protected void setParent(Menu parent) {
		this.fParent = parent;
	}

	public Menu getParent() {
		return fParent;
	}

	public List<Menu> getMenuList() {
		List<Menu> childs = new ArrayList<Menu>();
		Menu menu = null;
		for (menu = getList(); menu != null; menu = menu.getNext()) {
			childs.add(menu);
		}
		return childs;
	}
	
	/**
	 * Links this menu's temporary children into a chain and returns its head; it does not set this
	 * menu's own first-child link. Each child with its own temporary list is linked recursively
	 * and given the head of that list. Example: children [A, B] with B holding [C, D] give
	 * A.next=B, B.list=C, C.next=D and return A. The temporary list must be non-empty.
	 */
	public Menu setupLinks () {
		assert(hasTmpMenuList());
		Menu prev = null;
		Menu first = null;

		for (int i = 0 ; i < getTmpMenuList().size() ; i++) {
			Menu currMenu = getTmpMenuList().get(i);
			if (first == null)
				first = currMenu;

			if (!currMenu.hasTmpMenuList()) {
				if (prev != null)
					prev.setNext(currMenu);
			} else {
				Menu sub = currMenu.setupLinks();
				
				if (prev != null) {
					prev.setNext(currMenu);
					currMenu.setList(sub);
				} else if (first != null) {
					first.setList(sub);
				} else {
					assert(false);
				}
			}
			
			prev = currMenu;
		}
		assert(first != null);
		
		return first;
	}

	/**
	 * Creates the list on first use, so calling this also makes hasTmpMenuList true for this menu.
	 */
	protected List<Menu> getTmpMenuList() {
		if (fMenuList == null)
			fMenuList = new ArrayList<Menu>();
		
		return fMenuList;
	}

	private boolean hasTmpMenuList() {
		if (fMenuList != null)
			return true;
		else
			return false;
	}

	protected void setSymbol(Symbol symbol) {
		this.fSymbol = symbol;
	}

	public Symbol getSymbol() {
		return fSymbol;
	}

	@Override
	public String toString() {
		return "menu " + ((getSymbol() != null) ? "symbol=[" + getSymbol() + "]" : "") + ((getPrompt() != null) ? " prompt=" + getPrompt() : "") + ((getDeps() != null) ? " deps=" + getDeps() : "");
	}

	protected void setPrompt(Property prompt) {
		this.fPrompt = prompt;
	}

	public Property getPrompt() {
		return fPrompt;
	}

	protected void setDeps(Expression deps) {
		this.fDeps = deps;
	}

	protected Expression getDeps() {
		return fDeps;
	}

	protected void setVisibility(Expression visibility) {
		this.visibility = visibility;
	}

	protected Expression getVisibility() {
		return visibility;
	}

	protected void setFlags(int flags) {
		this.flags = flags;
	}

	protected int getFlags() {
		return flags;
	}

	public String menuGetPrompt()
	{
		if (getPrompt() != null)
			return getPrompt().getText();
		else if (getSymbol() != null) {
			return getSymbol().getName();
		}
		
		return null;
	}

	protected void setList(Menu list) {
		this.fList = list;
	}

	protected Menu getList() {
		return fList;
	}

	protected void setNext(Menu next) {
		this.fNext = next;
	}

	protected Menu getNext() {
		return fNext;
	}

	@Override
	public int hashCode() {
    	if (menuGetPrompt() != null)
    		return menuGetPrompt().hashCode() + super.hashCode();
    	else
    		return super.hashCode();
	}

	@Override
	public boolean equals (Object obj) {
		// super.equals is Object identity here, so only the same instance is equal, whatever the
		// prompts.
		if ((obj instanceof Menu other) && (this.menuGetPrompt() != null) && (other.menuGetPrompt() != null)) {
        	if (this.menuGetPrompt().equals(other.menuGetPrompt())  &&  super.equals(obj)) {
        		return true;
        	}
        	return false;
        } else {
        	return super.equals(obj);
        }
	}

	@Override
	public int compareTo(Menu menu) {
        if (this == menu)
        	return 0;

        if (menu != null) {
            if (this.menuGetPrompt() != null && menu.menuGetPrompt() != null)
            	return this.menuGetPrompt().compareToIgnoreCase(menu.menuGetPrompt());
            else if (this.menuGetPrompt() == null && menu.menuGetPrompt() == null)
            	return 0;
            else if (this.menuGetPrompt() == null)
            	return 1;
            else
            	return -1;
        }
        return -1;
	}

	/**
	 * A menu with a symbol returns the symbol's text alone. Otherwise, prompt and menu properties
	 * add a Prompt line, and the visibility expression adds its dependencies as rendered by
	 * toStringWithValues.
	 */
	public String getDataText() {
        StringBuffer msg = new StringBuffer();
        
        if (getSymbol() != null) {
        	Symbol s = getSymbol();
        	return s.getDataText();            
        }
        
        if (getPrompt() != null) {
        	Property p = getPrompt();
            switch ( p.getType() ) {
    			case Property.P_PROMPT :
    			case Property.P_MENU : {
    				msg.append("Prompt: " + p.getText() + "\n");
    				break;
    			}
    			default :
    				break;
        	}

            if (p.getVisible().getExpr() != null) {
            	msg.append("\tDependencies: " +  p.getVisible().getExpr().toStringWithValues() + "\n");     
            }
        }

        return msg.toString();
	}

}
