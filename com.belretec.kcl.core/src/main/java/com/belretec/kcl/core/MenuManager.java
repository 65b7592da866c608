/*
 * Builds and queries a tree of Menu entries, feeding parse warnings to ErrorHandler as it goes.
 * Construction calls grow the tree through two cursors: currentMenu is the container that receives
 * new entries, and currentEntry is the entry that receives prompts, types, help, dependencies and
 * visibility. menuFinalize then links each level, pushes dependency expressions down the tree,
 * moves dependent siblings under a symbol entry, and adds reverse and implied dependencies to
 * selected symbols. Later calls walk the finished tree through getMenuList. getMenuOfSymbol only
 * answers after initSymbolMenuCache has run.
 */
package com.belretec.kcl.core;

import com.belretec.runtime.utils.GlobMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

public class MenuManager {

	private Menu rootMenu = null;
	/**
	 * Container for new entries. menuAddMenu moves it down to currentEntry and menuEndMenu moves
	 * it back up.
	 */
	private Menu currentMenu = null;
	/**
	 * Target of every property-style call. doMenuFinalize also reassigns it, so after finalizing
	 * it points into the finished tree.
	 */
	private Menu currentEntry = null;
	private SymbolManager symManager = null;
	private ExpressionManager exprManager = null;
	/**
	 * Filled only by initSymbolMenuCache. When a symbol has several entries, put overwrites, so
	 * the last one in walk order wins.
	 */
	private Map<Symbol, Menu> fSymbolMenuCache = new HashMap<Symbol, Menu>(); 
	public MenuManager(SymbolManager sm, ExpressionManager em) {
		rootMenu = new Menu();
		currentEntry = rootMenu;
		currentMenu = rootMenu;
		this.symManager = sm;
		this.exprManager = em;
	}
	
	/**
	 * Replaces the tree and resets both cursors. The symbol cache and the two managers are left as
	 * they are.
	 */
	public void init()
	{
		rootMenu = new Menu();
		currentMenu = rootMenu;
		currentEntry = rootMenu;
	}
	
	public Menu getRootMenu() {
		return rootMenu;
	}
	
	public String getRootMenuPrompt() {
		if (rootMenu.getPrompt() != null)
			return rootMenu.getPrompt().getText();
		return null;
	}
	
	/**
	 * The new entry goes into the container's temporary list, which setupLinks later turns into
	 * the linked child list. Making it currentEntry sends the following property calls to it.
	 */
	public void menuAddEntry(Symbol sym, int lineNumber, String currentFile) {
		Menu menu = new Menu();
		menu.setSymbol(sym);
		menu.setParent(currentMenu);
		menu.setLine(lineNumber);
		menu.setFile(currentFile);
		
		currentMenu.getTmpMenuList().add(menu);
		currentEntry = menu;

	}
	
	/**
	 * Closing an entry changes no state. currentEntry stays on it until the next menuAddEntry.
	 */
	public void menuEndEntry() {
	
	}
	
	/**
	 * Opens a block under the entry added last, so it must follow menuAddEntry and be paired with
	 * menuEndMenu.
	 */
	public void menuAddMenu() {
		currentMenu = currentEntry;
	}
	
	public void menuEndMenu() {
		currentMenu = currentMenu.getParent();
	}
	
	/**
	 * Builds a property on currentEntry. Its visibility is the checked dependency, and a non-null
	 * prompt also makes it the entry's prompt.
	 */
	public Property menuAddProp(int type, String prompt, Expression expr, Expression dep, int lineNumber, String currentFile) {
		Property prop = new Property();
		
		prop.setType(type);
		prop.setLine(lineNumber);
		prop.setFile(currentFile);
		
		// Properties are stored on the symbol, so every entry of one symbol shares the list.
		// handleProperty later filters them by owning menu.
		Symbol sym = currentEntry.getSymbol();
		if (sym != null) {
			prop.setSym(sym);
			sym.getProperties().add(prop);
		}
		prop.setMenu(currentEntry);
		prop.setExpr(expr);
		
		Expression.ExpressionValue ev = new Expression.ExpressionValue();
		ev.setExpr(menuCheckDep(dep));
		prop.setVisible(ev);
		
		if (prompt != null) {
			if (prompt.startsWith(" ")) {
				// trim also removes trailing whitespace, but it only runs when the prompt starts
				// with a space.
				ErrorHandler.addParseError(prompt + " leading whitespace ignored", currentEntry, ErrorHandler.ErrorEntry.WARNING);
				prompt = prompt.trim();
			}
			// A second prompt replaces the first after this warning.
			if (currentEntry.getPrompt() != null) {
				ErrorHandler.addParseError(prompt + " prompt redefined", currentEntry, ErrorHandler.ErrorEntry.WARNING);
				if (sym != null)
					sym.symSetWarned();
			}
			// Only true prompts inherit ancestor visibility. The walk starts at the parent, so
			// each non-null ancestor visibility is ANDed in. For example, under menus with
			// visibilities A and B, dep becomes dep && A && B. Ancestors therefore need their
			// visibility set before their children's prompts are added.
			if (type == Property.P_PROMPT) {
				Menu menu = currentEntry;
				while ((menu = menu.getParent()) != null) {
					if (menu.getVisibility() == null)
						continue;
					prop.getVisible().setExpr(exprManager.exprAllocAnd(prop.getVisible().getExpr(), menu.getVisibility()));
				}
			}
			currentEntry.setPrompt(prop);
		}
		prop.setText(prompt);
		
		return prop;
	}
	
	/**
	 * Needs currentEntry to carry a symbol. An unknown type is replaced, the same type is a no-op,
	 * and any other type triggers a warning while the old type is kept.
	 */
	public void menuSetType(int type) {
		Symbol sym = currentEntry.getSymbol();

		if (sym.getType() == type)
			return;
		if (sym.getType() == Symbol.S_UNKNOWN) {
			sym.setType(type);
			return;
		}
		// "<choice>" labels a symbol that has no name.
		ErrorHandler.addParseError("type of " + (sym.getName() != null ? sym.getName() : "<choice>") + " redefined from " + sym.typeToString() + " to " + sym.typeToString(type), sym, ErrorHandler.ErrorEntry.WARNING);
		sym.symSetWarned();
	}
	
	public void menuSetHelp(String help) {
		Symbol sym = currentEntry.getSymbol();
		sym.setHelp(help);
	}
	
	public void menuSetOptionalFlag() {
		currentEntry.getSymbol().symSetOptional();
	}
	
	/**
	 * Turns the existing prompt into a P_MENU property. Without a prompt it only warns.
	 */
	public void menuSetPromptType() {
		if (currentEntry.getPrompt() != null)
			currentEntry.getPrompt().setType(Property.P_MENU);
		else {
			ErrorHandler.addParseError("warning: menuconfig statement without prompt", currentEntry, ErrorHandler.ErrorEntry.WARNING);
			if (currentEntry.getSymbol() != null)
				currentEntry.getSymbol().symSetWarned();
		}
	}
	
	/**
	 * ANDs the checked dependency into the entry's existing deps, so repeated calls accumulate.
	 */
	public void menuAddDep(Expression dep) {
		currentEntry.setDeps(exprManager.exprAllocAnd(currentEntry.getDeps(), menuCheckDep(dep)));
	}
	
	/**
	 * Rewrites the tree in place, recursing through AND, OR and NOT. A bare reference to the
	 * symbol from getSymbolMod becomes (e && getModulesSym symbol). Because the root itself can be
	 * replaced, callers must use the returned expression.
	 */
	Expression menuCheckDep(Expression e) {
		if (e == null)
			return null;
		switch(e.getType()) {
		case Expression.E_OR:
		case Expression.E_AND:
			e.getLeft().setExpr(menuCheckDep(e.getLeft().getExpr()));
			e.getRight().setExpr(menuCheckDep(e.getRight().getExpr()));
			break;
		case Expression.E_NOT:
			e.getLeft().setExpr(menuCheckDep(e.getLeft().getExpr()));
			break;
		case Expression.E_SYMBOL:
			if (e.getLeft().getFSymbol().equals(symManager.getSymbolMod()))
				return exprManager.exprAllocAnd(e, exprManager.exprAllocSymbol(symManager.getModulesSym()));
			break;
		default:
		}
		return e;
	}
	
	/**
	 * Skips properties owned by another entry of the same symbol. Otherwise it sets visibility to
	 * basedep && the transformed own visibility, reduced with exprTransBool for typed non-tristate
	 * symbols. For select and imply, it ORs (menu symbol && dep) into the target's reverse or
	 * imply dependency. For example, A under deps B selecting C adds A && B && vis to C.
	 */
	private void handleProperty(Property prop, Menu menu, Expression basedep) {
		Expression dep = null;
		if (!prop.getMenu().equals(menu))
			return;
		dep = exprManager.exprTransform(prop.getVisible().getExpr());
		dep = exprManager.exprAllocAnd(basedep, dep);
		if (menu.getSymbol() != null && menu.getSymbol().getType() != Symbol.S_TRISTATE) {
			dep = exprManager.exprTransBool(dep);
		}
		
		prop.getVisible().setExpr(dep);
		
		if (prop.getType() == Property.P_SELECT) {
			Symbol es = prop.propGetSymbol();
			if (es != null)
				es.getRevDep().setExpr(exprManager.exprAllocOr(es.getRevDep().getExpr(), 
				exprManager.exprAllocAnd(exprManager.exprAllocSymbol(menu.getSymbol()), dep)));
		}
		if (prop.getType() == Property.P_IMPLY) {
			Symbol es = prop.propGetSymbol();
			if (es != null)
				es.getImplyDep().setExpr(exprManager.exprAllocOr(es.getImplyDep().getExpr(), 
				exprManager.exprAllocAnd(exprManager.exprAllocSymbol(menu.getSymbol()), dep)));
			
		}
	}
	
	/**
	 * Links the given level first, because doMenuFinalize reads getList and getNext.
	 */
	public void menuFinalize(Menu parent) {
		doSetLinks(parent);
		doMenuFinalize(parent);
	}
	
	private void doSetLinks(Menu parent) {
		Menu sub = parent.setupLinks();
		parent.setList(sub);
	}
	
	/**
	 * Finalizes one entry, running through four stages. It propagates deps to its children and
	 * recurses, or pulls dependent following siblings under it. Then it fixes up choice values and
	 * hoists children of prompt-less entries. Finally it runs the per-symbol checks.
	 */
	public void doMenuFinalize(Menu parent) {
		Menu menu;
		Expression basedep;
		Menu lastMenu;
		List<Property> properties = null;
		Symbol sym = parent.getSymbol();
		Expression parentdep;
		if (parent.getList() != null) {
			if (sym != null && sym.symIsChoice()) {
				menu = parent.getList();
				while (menu != null) {
					if (menu.getSymbol() == null) {
						menu = menu.getNext();
						continue;
					}
					// Aligns the types of a choice and its first symbol-bearing child in both
					// directions: an untyped choice takes the child's type, then an untyped child
					// takes the choice's type.
					this.currentEntry = parent;
					// currentEntry is switched because menuSetType acts on it. Only the first
					// child with a symbol is used, then the loop breaks.
					if (sym.getType() == Symbol.S_UNKNOWN)
						menuSetType(menu.getSymbol().getType());
					this.currentEntry = menu;
					if (menu.getSymbol().getType() == Symbol.S_UNKNOWN)
						menuSetType(sym.getType());
					break;
				}
				// Choice children depend on the choice symbol itself. Other containers pass on
				// their prompt visibility, or their deps when they have no prompt.
				parentdep = exprManager.exprAllocSymbol(sym);
			}
			else if (parent.getPrompt() != null)
				parentdep = parent.getPrompt().getVisible().getExpr();
			else
				parentdep = parent.getDeps();
			for (menu = parent.getList(); menu != null; menu = menu.getNext()) {
				basedep = exprManager.exprTransform(menu.getDeps());
				basedep = exprManager.exprAllocAnd(parentdep, basedep);
				// Each child's combined deps are stored before recursion, so grandchildren inherit
				// them through parentdep.
				menu.setDeps(basedep);
				Property prop;
				if (menu.getSymbol() != null) {
					properties = menu.getSymbol().getProperties();
					Iterator<Property> nextProp = properties.iterator();
					while (nextProp.hasNext()) {
						prop = nextProp.next();
						this.handleProperty(prop, menu, basedep);
					}
				}else {
					prop = menu.getPrompt();
					if (prop != null)
						this.handleProperty(prop, menu, basedep);
				}
			}
			// Recursion waits until every sibling's deps are set.
			for (menu = parent.getList(); menu != null; menu = menu.getNext())
				this.doMenuFinalize(menu);
		}
		else if (sym != null) {
			lastMenu = null;
			// Absorbs following siblings whose dependency both contains and depends on this
			// symbol. It stops at the first one that does not.
			for (menu = parent.getNext(); menu != null; menu = menu.getNext()) {
				Expression dep;
				if (menu.getPrompt() != null)
					dep = menu.getPrompt().getVisible().getExpr();
				else
					dep = menu.getDeps();
				if (!exprManager.exprContainsSymbol(dep, sym))
					break;
				if (!exprManager.exprDependsSymbol(dep, sym))
					break;
				this.doMenuFinalize(menu);
				menu.setParent(parent);
				lastMenu = menu;
			}
			if (lastMenu != null) {
				// Splice example: with siblings A,B,C,D, where B and C depend on A, A.list becomes
				// B,C, A.next becomes D, and C.next is cut to null.
				parent.setList(parent.getNext());
				parent.setNext(lastMenu.getNext());
				lastMenu.setNext(null);
			}
			// ORing keeps one term per definition, so a symbol defined in several places collects
			// each entry's deps.
			sym.getDirDep().setExpr(exprManager.exprAllocOr(sym.getDirDep().getExpr(), parent.getDeps()));
		}
		for (menu = parent.getList(); menu != null; menu = menu.getNext()) {
			if (sym != null && sym.symIsChoice() && menu.getSymbol() != null) {
				menu.getSymbol().symSetChoiceValue(sym);
				if (menu.getPrompt() == null) {
					ErrorHandler.addParseError("choice value must have a prompt", sym, ErrorHandler.ErrorEntry.WARNING);
					sym.symSetWarned();
				}
				Property prop;
				properties = menu.getSymbol().getProperties();
				Iterator<Property> nextProp = properties.iterator();
				while (nextProp.hasNext()) {
					prop = nextProp.next();
					if (prop.getType() == Property.P_DEFAULT) {
						ErrorHandler.addParseError("defaults for choice values not supported", sym, ErrorHandler.ErrorEntry.WARNING);
						sym.symSetWarned();
					}
				}
				// menuSetType and menuAddProp act on currentEntry. The null prompt means P_CHOICE
				// does not replace the value's prompt.
				this.currentEntry = menu;
				menuSetType(sym.getType());
				menuAddProp(Property.P_CHOICE, null, exprManager.exprAllocSymbol(sym), null, menu.getLine(), menu.getFile());
				prop = sym.symGetChoiceProp();
				// If the choice property already has an expression, the new E_CHOICE node goes
				// into the slot that getLeftMostExpression returns. Otherwise the node becomes the
				// whole expression.
				Expression ep = exprManager.exprAllocExpAndSym(Expression.E_CHOICE, null, menu.getSymbol());
				if (prop != null) {
					if (prop.getExpr() != null) {
						Expression.ExpressionData left = prop.getExpr().getLeftMostExpression();
						left.setExpr(ep);
					}else {
						prop.setExpr(ep);
					}
				}
			}
			// Children of an entry without prompt text are moved up to the parent level. For
			// example, M(no prompt){X,Y},N becomes M,X,Y,N. The loop then continues at X, so moved
			// entries are checked too.
			if (menu.getList() != null && (menu.getPrompt() == null || menu.getPrompt().getText() == null)) {
				lastMenu = menu.getList();
				while(true) {
					lastMenu.setParent(parent);
					if (lastMenu.getNext() == null) {
						lastMenu.setNext(menu.getNext());
						menu.setNext(menu.getList());
						menu.setList(null);
						break;
					}
					lastMenu = lastMenu.getNext();
				}
			}
		}
		if (sym != null) {
			// These checks run only when no warning is recorded yet, so each symbol gets at most
			// one of them per pass.
			if (!sym.symIsWarned()) {
				if (sym.getType() == Symbol.S_UNKNOWN) {
					ErrorHandler.addParseError("config symbol defined without type", sym, ErrorHandler.ErrorEntry.WARNING);
					sym.symSetWarned();
				}
				if (sym.symIsChoice() && parent.getPrompt() == null) {
					ErrorHandler.addParseError("choice must have a prompt", sym, ErrorHandler.ErrorEntry.WARNING);
					sym.symSetWarned();
				}
				if (!symManager.symCheckProp(sym))
					sym.symSetWarned();
			}
			// Non-optional prompted symbols get promptVisibility && (getSymbolMod symbol) ORed
			// into their reverse dependency.
			if (!sym.symIsOptional() && parent.getPrompt() != null) {
				sym.getRevDep().setExpr(exprManager.exprAllocOr(sym.getRevDep().getExpr(),
				exprManager.exprAllocAnd(parent.getPrompt().getVisible().getExpr(), 
				exprManager.exprAllocSymbol(symManager.getSymbolMod()))));
			}
		}
	}

	/**
	 * Reads the tristate cached on the prompt's visibility, not a fresh evaluation. When that is
	 * no, the entry still counts as visible if its symbol's value is not no and some child is
	 * visible.
	 */
	public boolean menuIsVisible(Menu menu) {
		if (menuEntryIsValid(menu) == false) 
			return false;
  		if (menu.getPrompt() == null)
  			return false;
  		if (menu.getVisibility() != null) {
  			if (exprManager.exprCalcValue(menu.getVisibility()) == Symbol.no)
  				return false;
  		}
  		if (menu.getPrompt().getVisible().getTristate() != Symbol.no)
  			return true;
  		Symbol sym = menu.getSymbol();
  		if (sym != null && sym.symGetTristateValue() != Symbol.no) {
  			for(Menu child: menu.getMenuList()) {
  				if (menuIsVisible(child)) {
  					return true;
  				}
  			}
  		}
		return false;
	}
	
	/**
	 * Valid when the entry has at least a prompt or a symbol.
	 */
	public boolean menuEntryIsValid(Menu menu) {
		if (menu.getPrompt() == null && menu.getSymbol() == null)
			return false;
		return true;
	}
	
	
	/**
	 * Looks at direct children only. A hidden child is kept only when its symbol name is in the
	 * exceptions, and invalid children are always dropped.
	 */
	public List<Menu> getVisibleMenuList(Menu parentMenu,  boolean showAll, Collection<String> invisibleSymbolExceptions) {
		Iterator<Menu> nextChild = parentMenu.getMenuList().iterator();
		List<Menu> visibleList = new ArrayList<Menu>();  
		while (nextChild.hasNext()) {
			Menu m = nextChild.next();
			if (!showAll && !menuIsVisible(m)) {
				if (invisibleSymbolExceptions == null)
					continue;
				Symbol s = m.getSymbol();
				if (s == null || s.getName() == null || !invisibleSymbolExceptions.contains(s.getName()))
					continue;
			}
			if (!menuEntryIsValid(m))
				continue;
			visibleList.add(m);
		}
		return visibleList;
	}
	
	public Menu getMenuOfSymbol(Symbol s) {
		return fSymbolMenuCache.get(s);
	}
	
	public void  recalcAllMenus() {
		recalcAllMenus(getRootMenu());
	}
	
	/**
	 * Refreshes the cached visibility only for entries with a prompt and no symbol. A prompt-less
	 * entry is skipped together with its whole subtree.
	 */
	private void  recalcAllMenus(Menu root) {
		Iterator<Menu> nextMenu = root.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			if (m.getPrompt() == null)
				continue;
			Symbol sym = m.getSymbol();
			if (sym == null) {
				m.getPrompt().getVisible().setTristate(exprManager.exprCalcValue(m.getPrompt().getVisible().getExpr()));
			}
			
			if (m.getMenuList().size() == 0)
				continue;
			recalcAllMenus(m);
		}
	
	}

	/**
	 * Pads the pattern with '*' at both ends, so "net" becomes "*net*", and null or "" becomes
	 * "*". A lone "*", or a pattern GlobMatcher rejects, collects every entry that passes the
	 * filters.
	 */
	public List<Menu> getMatching(String pattern, boolean showAll, boolean matchPrompt,
			boolean showValid,Collection<String> invisibleSymbolExceptions) {
		boolean matchAll = false;
		if (pattern == null || pattern.length() == 0)
			pattern = "*";
		if (pattern.charAt(pattern.length()-1) != '*')
			pattern = pattern + "*";
		if (pattern.charAt(0) != '*')
			pattern = "*" + pattern;
		if (pattern.equals("*"))
			matchAll = true;
	
		List<Menu> matching = new ArrayList<Menu>();
		if (matchAll == true)
			getMatching(getRootMenu(), null, matching, showAll, matchPrompt, showValid, invisibleSymbolExceptions);
		else {
			try {
		        GlobMatcher matcher = new GlobMatcher(pattern, true);
				getMatching(getRootMenu(), matcher, matching, showAll, matchPrompt, showValid, invisibleSymbolExceptions);
			}
			catch (PatternSyntaxException e) {
				getMatching(getRootMenu(), null, matching, showAll, matchPrompt, showValid, invisibleSymbolExceptions);
			}
		}
		return matching;
	}

	/**
	 * Filtered-out entries are skipped along with their subtrees. Matched and unmatched entries
	 * are both descended into.
	 */
	public void getMatching(Menu menu, GlobMatcher matcher, List<Menu> matching, boolean showAll, boolean matchPrompt, boolean showValid, Collection<String> invisibleSymbolExceptions ) {
		Iterator<Menu> nextMenu = menu.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			if (!showAll && !menuIsVisible(m))  {
				if (invisibleSymbolExceptions == null)
					continue;
				Symbol s = m.getSymbol();
				if (s == null || s.getName() == null || !invisibleSymbolExceptions.contains(s.getName()))
					continue;
			}
			if (showValid && !menuEntryIsValid(m))
				continue;
			if (matcher == null) 
				matching.add(m);
			else {
				Symbol sym = m.getSymbol();
				if (sym != null) {
					boolean matchSymName = true;
					// With matchPrompt, a symbol entry that has a prompt is tested only on its
					// prompt text. Its name is tested only when it has no prompt or matchPrompt is
					// false.
					if (matchPrompt) {
						Property p = m.getPrompt();
						if (p != null) {
							matchSymName = false;
							if (p.getText() != null && matcher.matches(p.getText()))
								matching.add(m);
						}
					}
					if (matchSymName && sym.getName() != null && matcher.matches(sym.getName())) {
						matching.add(m);
					}
				} else { //menu
					if (matchPrompt) {
						Property p = m.getPrompt();
						if (p != null && p.getText() != null && matcher.matches(p.getText())) {
							matching.add(m);
						}
					}
				}
			}
			if (m.getMenuList().size() == 0)
				continue;
			getMatching(m, matcher, matching, showAll, matchPrompt, showValid, invisibleSymbolExceptions);
		}
	}
	
	protected Map<Symbol, Menu> getSymbolMenuCache() {
		return fSymbolMenuCache;
	}
	
	public void initSymbolMenuCache() {
		initSymbolMenuCache(getRootMenu());
	}
	
	/**
	 * The root entry itself is never cached, only its descendants.
	 */
	private void initSymbolMenuCache(Menu root) {
		Iterator<Menu> nextMenu = root.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			Symbol sym = m.getSymbol();
			if (sym != null) {
				this.fSymbolMenuCache.put(sym, m);
			}
			if (m.getMenuList().size() == 0)
				continue;
			initSymbolMenuCache(m);
		}
	}

	public Menu findMenuWithPrompt(String text) {
		return findMenuWithPrompt(getRootMenu(), text);
	}
	/**
	 * Depth-first and preorder, with an exact string comparison. The first match wins.
	 */
	private Menu findMenuWithPrompt(Menu menu, String text) {
		Iterator<Menu> nextMenu = menu.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			String prompt = m.menuGetPrompt();
			if (prompt != null && prompt.equals(text))  {
				return m;
			}
			if (m.getMenuList().size() == 0)
				continue;
			Menu found = findMenuWithPrompt(m, text);
			if (found != null)
				return found;
		}
		return null;
	}
	
	/**
	 * The root's own symbol is not checked, only its descendants.
	 */
	public boolean symIsChanged(Menu root) {
		Iterator<Menu> nextMenu = root.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			Symbol s = m.getSymbol();
			if (s != null && s.symIsChanged())
				return true;
			if (symIsChanged(m))
				return true;
		}
		return false;
	}

	/**
	 * Same walk as symIsChanged, testing the warned flag instead.
	 */
	public boolean symIsWarned(Menu root) {
		Iterator<Menu> nextMenu = root.getMenuList().iterator();
		while (nextMenu.hasNext()) {
			Menu m = nextMenu.next();
			Symbol s = m.getSymbol();
			if (s != null && s.symIsWarned())
				return true;
			if (symIsWarned(m))
				return true;
		}
		return false;
	}
	public void printMenuList(List<Menu> m) {
		Iterator<Menu> nextMenu = m.iterator();
		while (nextMenu.hasNext()) {
			Menu s = nextMenu.next();
			System.err.println(s.menuGetPrompt());
		}
	}
	
	/**
	 * ANDs into the entry's visibility. menuAddProp reads this when children's prompts are added
	 * later.
	 */
	public void menuAddVisibility(Expression expr) {
		currentEntry.setVisibility(exprManager.exprAllocAnd(currentEntry.getVisibility(), expr));
		
	}
}
