/*
 * Builds, rewrites, inspects and evaluates Expression trees, with a SymbolManager supplying the
 * no, mod and yes constant symbols, the tristate combinators and symbol recalculation. The
 * exprAlloc methods create nodes and fill their slots. exprTransBool and exprTransform rewrite a
 * tree in place and return its possibly new root. exprIsYes, exprContainsSymbol and
 * exprDependsSymbol answer questions about a tree's shape, while exprCalcValue evaluates it
 * recursively against current symbol values, treating a null expression as yes.
 */
package com.belretec.kcl.core;

public class ExpressionManager {
	/**
	 * Read by every method that compares against the constant symbols or computes values; the
	 * exprAlloc methods do not use it.
	 */
	private SymbolManager symManager=null;

 	public ExpressionManager(SymbolManager sym) {
		symManager = sym;
	}

	public Expression exprAllocSymbol(Symbol sym) {
		  Expression e;
		  e = new Expression();
		  e.setType(Expression.E_SYMBOL);
		  e.getLeft().setFSymbol(sym);
		  return e;
		}

	/**
	 * Unary node with its operand in the left slot and an empty right slot. exprTransform builds
	 * its E_NOT nodes this way.
	 */
	public Expression exprAllocOne(int type, Expression ce) {
		  Expression e;
		  e = new Expression();
		  e.setType(type);
		  e.getLeft().setExpr(ce);
		  return e;
		}


	public Expression exprAllocTwo(int type, Expression e1, Expression e2) {
        Expression e;

		  e = new Expression();
		  e.setType(type);
		  e.getLeft().setExpr(e1);
		  e.getRight().setExpr(e2);
		  return e;
		}


	/**
	 * The shape the printers read for E_CHOICE: the chain tail goes on the left, and the choice
	 * symbol on the right.
	 */
	public Expression exprAllocExpAndSym(int type, Expression e1, Symbol s) {
		  Expression e;
		  e = new Expression();
		  e.setType(type);
		  e.getLeft().setExpr(e1);
		  e.getRight().setFSymbol(s);
		  return e;
		}


	/**
	 * Symbol-to-symbol node for the equality, ordering and range kinds.
	 */
	public Expression exprAllocComp(int type, Symbol s1, Symbol s2) {
		  Expression e;
		  e = new Expression();
		  e.setType(type);
		  e.getLeft().setFSymbol(s1);
		  e.getRight().setFSymbol(s2);
		  return e;
		}



	/**
	 * A null operand is dropped rather than wrapped. exprAllocAnd(null, x) and exprAllocAnd(x,
	 * null) both return x itself, and two nulls give null. Only two non-null operands produce a
	 * new node.
	 */
	public Expression exprAllocAnd(Expression e1, Expression e2) {
        if (e1 == null)
            return e2;
        return e2 != null ? exprAllocTwo(Expression.E_AND, e1, e2) : e1;
	}


	/**
	 * Same null handling as exprAllocAnd, producing an E_OR node only when both operands are
	 * present.
	 */
	public Expression exprAllocOr(Expression e1, Expression e2) {
        if (e1 == null)
            return e2;
        return e2 != null ? exprAllocTwo(Expression.E_OR, e1, e2) : e1;
	}


	/**
	 * Rewrites in place and returns the same root. It descends only through E_AND, E_OR and E_NOT;
	 * a NOT's right slot is null and stays null. When T is a tristate symbol and the right side is
	 * the no constant, T != n becomes a bare E_SYMBOL node for T, by changing the type and
	 * dropping the right symbol.
	 */
	public Expression exprTransBool(Expression e) {
		  if (e == null)
		      return null;
		  switch (e.getType()) {
		  case Expression.E_AND:
		  case Expression.E_OR:
		  case Expression.E_NOT:
		      e.getLeft().setExpr(exprTransBool(e.getLeft().getExpr()));
		      e.getRight().setExpr(exprTransBool(e.getRight().getExpr()));
		      break;
		  case Expression.E_UNEQUAL:
		      if (e.getLeft().getFSymbol().getType() == Symbol.S_TRISTATE &&
		          e.getRight().getFSymbol().equals(symManager.getSymbolNo())){
		              e.setType(Expression.E_SYMBOL);
		              e.getRight().setFSymbol(null);
		      }
		      break;
		  default:
		      break;
		  }
		  return e;
		}


	/**
	 * Children are simplified first, then the node itself. The result can be a different node from
	 * e, so callers must use the return value. The kinds listed first are not descended into,
	 * because their slots hold symbols.
	 */
	public Expression exprTransform(Expression e) {
		  Expression tmp;
		  if (e == null) return null;

		  switch (e.getType()) {
		  case Expression.E_EQUAL:
		  case Expression.E_UNEQUAL:
		  case Expression.E_CHOICE:
		  case Expression.E_SYMBOL:
              case Expression.E_GT:
              case Expression.E_LT:
              case Expression.E_GT_EQUAL:
              case Expression.E_LT_EQUAL:
		      break;
		  default:
		      e.getLeft().setExpr(exprTransform(e.getLeft().getExpr()));
		      e.getRight().setExpr(exprTransform(e.getRight().getExpr()));
		      break;
		  }

		  switch (e.getType()) {
		  case Expression.E_EQUAL:
		      // Only boolean left symbols are rewritten, and the node is reused by changing its
		      // type. A=n becomes !A over a fresh symbol node. A=m becomes the constant no. A=y
		      // becomes the bare symbol A.
		      if (e.getLeft().getFSymbol().getType() != Symbol.S_BOOLEAN)
		          break;
		      if (e.getRight().getFSymbol().equals(symManager.getSymbolNo())) {
		          e.setType(Expression.E_NOT);
		          e.getLeft().setExpr(exprAllocSymbol(e.getLeft().getFSymbol()));
		          e.getRight().setFSymbol(null);
		      } else if (e.getRight().getFSymbol().equals(symManager.getSymbolMod())) {
		    	  e.setType(Expression.E_SYMBOL);
		    	  e.getLeft().setFSymbol(symManager.getSymbolNo());
		    	  e.getRight().setFSymbol(null);
		      } else if (e.getRight().getFSymbol().equals(symManager.getSymbolYes())) {
		          e.setType(Expression.E_SYMBOL);
		          e.getRight().setFSymbol(null);
		      }
		      break;
		  case Expression.E_UNEQUAL:
		      // Mirror of the E_EQUAL case: A!=n becomes A, A!=m becomes the constant yes, and
		      // A!=y becomes !A.
		      if (e.getLeft().getFSymbol().getType() != Symbol.S_BOOLEAN)
		          break;
		      if (e.getRight().getFSymbol().equals(symManager.getSymbolNo())) {
		          e.setType(Expression.E_SYMBOL);
		          e.getRight().setFSymbol(null);
		      } else if (e.getRight().getFSymbol().equals(symManager.getSymbolMod())) {
		          e.setType(Expression.E_SYMBOL);
		          e.getLeft().setFSymbol(symManager.getSymbolYes());
		          e.getRight().setFSymbol(null);
		      } else if (e.getRight().getFSymbol().equals(symManager.getSymbolYes())) {
		          e.setType(Expression.E_NOT);
		          e.getLeft().setExpr(exprAllocSymbol(e.getLeft().getFSymbol()));
		          e.getRight().setFSymbol(null);
		      }
		      break;
		  case Expression.E_NOT:
		      // Expects the NOT node to have a left subexpression; that child's kind picks the
		      // rewrite.
		      switch (e.getLeft().getExpr().getType()) {
		      case Expression.E_NOT:
		          // !!X is replaced by X, which is transformed again because the removed negations
		          // can expose new patterns.
		          e = e.getLeft().getExpr().getLeft().getExpr();
		          e = exprTransform(e);
		          break;
		      case Expression.E_EQUAL:
		      case Expression.E_UNEQUAL:
		          // The inner node's type is flipped and that node is returned, so !(A=B) becomes
		          // A!=B and !(A!=B) becomes A=B.
		          e = e.getLeft().getExpr();
		          e.setType(e.getType() == Expression.E_EQUAL ?
		                  Expression.E_UNEQUAL : Expression.E_EQUAL);
		          break;
		      case Expression.E_OR:
		    	  // For !(X || Y), this node becomes AND. The inner OR node is reused as !X by
		    	  // retyping it and clearing its right child, and a new !Y goes in the right slot.
		    	  // The result is transformed again so the new negations are pushed down: !(A ||
		    	  // !B) ends as !A && B.
		    	  tmp = e.getLeft().getExpr();
		          e.setType(Expression.E_AND);
		          Expression.ExpressionData ed = new Expression.ExpressionData();
		          ed.setExpr(exprAllocOne(Expression.E_NOT, tmp.getRight().getExpr()));
		          e.setRight(ed);
		          tmp.setType(Expression.E_NOT);
		          tmp.getRight().setExpr(null);
		          e = exprTransform(e);
		          break;
		      case Expression.E_AND:
		    	  // Same step for !(X && Y), giving !X || !Y.
		    	  tmp = e.getLeft().getExpr();
		          e.setType(Expression.E_OR);
		          ed = new Expression.ExpressionData();
		          ed.setExpr(exprAllocOne(Expression.E_NOT, tmp.getRight().getExpr()));
		          e.setRight(ed);
		          tmp.setType(Expression.E_NOT);
		          tmp.getRight().setExpr(null);
		          e = exprTransform(e);
		          break;
		      case Expression.E_SYMBOL:
		          // Negated constants fold by retyping the inner symbol node: !y becomes n, !m
		          // stays m, and !n becomes y. A negated ordinary symbol matches none of these and
		          // is left as it is.
		          if (e.getLeft().getExpr().getLeft().getFSymbol().equals(symManager.getSymbolYes())) {
		              e = e.getLeft().getExpr();
		              e.setType(Expression.E_SYMBOL);
		              e.getLeft().setFSymbol(symManager.getSymbolNo());
		              break;
		          }
		          if (e
		                  .getLeft().getExpr().getLeft().getFSymbol().equals(symManager.getSymbolMod())) {
		              e = e.getLeft().getExpr();
		              e.setType(Expression.E_SYMBOL);
		              e.getLeft().setFSymbol(symManager.getSymbolMod());
		              break;
		          }
		          if (e
		                  .getLeft().getExpr().getLeft().getFSymbol().equals(symManager.getSymbolNo())) {
		              e = e.getLeft().getExpr();
		              e.setType(Expression.E_SYMBOL);
		              e.getLeft().setFSymbol(symManager.getSymbolYes());
		              break;
		          }
		      default:
		    	break;
		      }
		      break;
		  default:
		    break;
		  }
		  return e;
		}

	/**
	 * True only for null or for a bare symbol node holding the yes constant. Nothing is evaluated,
	 * so A || y gives false.
	 */
	public boolean exprIsYes(Expression e) {
		  if (e == null)
		      return true;
		  return ((e.getType()==Expression.E_SYMBOL && e.getLeft().getFSymbol().equals(symManager.getSymbolYes()))? true : false);
	}

	/**
	 * Descends through AND, OR and NOT and matches either side of = and !=. E_CHOICE, E_RANGE and
	 * unhandled kinds give false.
	 */
	public boolean exprContainsSymbol(Expression dep, Symbol sym){
		  if ( dep == null)
		    return false;
		  switch (dep.getType()) {
		  case Expression.E_AND:
		  case Expression.E_OR:
		    if (exprContainsSymbol(dep.getLeft().getExpr(), sym) ||
		        exprContainsSymbol(dep.getRight().getExpr(), sym))
		    	return true;
		    return false;
		  case Expression.E_NOT:
		    return exprContainsSymbol(dep.getLeft().getExpr(), sym);
		  case Expression.E_EQUAL:
		  case Expression.E_UNEQUAL:
		    if ((dep.getLeft().getFSymbol().equals(sym) ||
		        dep.getRight().getFSymbol().equals(sym)))
		    	return true;
		    return false;
		  case Expression.E_SYMBOL:
		    return (dep.getLeft().getFSymbol().equals(sym));
          case Expression.E_GT:
          case Expression.E_LT:
          case Expression.E_GT_EQUAL:
          case Expression.E_LT_EQUAL:
            return (dep.getLeft().getFSymbol().equals(sym));
		  default:
		    return false;
		  }
		}

	/**
	 * Answers true for A, A=y, A=m and A!=n where A is sym, and for an AND where either side
	 * answers true. An OR always answers false, as it can be satisfied through its other branch.
	 * For (A && B) || C this gives false, while A && (B || C) gives true.
	 */
	public boolean exprDependsSymbol(Expression dep, Symbol sym){
		  if (dep == null)
		    return false;
		  switch (dep.getType()) {
		  case Expression.E_OR:
                  return false;
                case Expression.E_AND:
		    if (exprDependsSymbol(dep.getLeft().getExpr(), sym) ||
		        exprDependsSymbol(dep.getRight().getExpr(), sym))
		    	return true;
                // An AND where neither side answers true falls through to here and returns false.
                case Expression.E_NOT:
                    return false;
		  case Expression.E_EQUAL:
		    if (dep.getLeft().getFSymbol().equals(sym) &&
		        (dep.getRight().getFSymbol().equals(symManager.getSymbolYes()) ||
		            dep.getRight().getFSymbol().equals(symManager.getSymbolMod())))
		    	return true;
		    return false;
		  case Expression.E_UNEQUAL:
		    if (dep.getLeft().getFSymbol().equals(sym) &&
		        dep.getRight().getFSymbol().equals(symManager.getSymbolNo()))
		    	return true;
		    return false;
                case Expression.E_SYMBOL:
                    return (dep.getLeft().getFSymbol().equals(sym));
                case Expression.E_GT:
                case Expression.E_LT:
                case Expression.E_GT_EQUAL:
                case Expression.E_LT_EQUAL:
                    return (dep.getLeft().getFSymbol().equals(sym));
		  default:
		    return false;
		  }
		}
	
	
	// tristate result: 0 = no, 2 = yes
	public int exprCalcValue(Expression e){

            String str1,str2;
            int val1,val2,int1,int2;
            if (e == null)
                return Symbol.yes;

            // Logic nodes combine child results through the SymbolManager tristate operators. Leaf
            // and comparison nodes first call symCalcValue on each symbol, so the value read
            // afterwards is current.
            switch (e.getType()) {
            case Expression.E_OR:
                val1 = exprCalcValue(e.getLeft().getExpr());
                val2 = exprCalcValue(e.getRight().getExpr());
                return symManager.E_OR(val1, val2);
            case Expression.E_AND:
                val1 = exprCalcValue(e.getLeft().getExpr());
                val2 = exprCalcValue(e.getRight().getExpr());
                return symManager.E_AND(val1, val2);
            case Expression.E_NOT:
                val1 = exprCalcValue(e.getLeft().getExpr());
                return symManager.E_NOT(val1);
            // String values are compared exactly, so 16 and 0x10 count as different.
            case Expression.E_EQUAL:
                symManager.symCalcValue(e.getLeft().getFSymbol());
                symManager.symCalcValue(e.getRight().getFSymbol());
                str1 = e.getLeft().getFSymbol().symGetStringValue();
                str2 = e.getRight().getFSymbol().symGetStringValue();
                return (str1.equals(str2))?Symbol.yes:Symbol.no;
            case Expression.E_UNEQUAL:
                symManager.symCalcValue(e.getLeft().getFSymbol());
                symManager.symCalcValue(e.getRight().getFSymbol());
                str1 = e.getLeft().getFSymbol().symGetStringValue();
                str2 = e.getRight().getFSymbol().symGetStringValue();
                return (str1.equals(str2))?Symbol.no:Symbol.yes;
            case Expression.E_SYMBOL:
                symManager.symCalcValue(e.getLeft().getFSymbol());
                // The symbol's current tristate is returned unchanged.
                return e.getLeft().getFSymbol().getCurr().getTristate();
            case Expression.E_GT:
                symManager.symCalcValue(e.getLeft().getFSymbol());
                symManager.symCalcValue(e.getRight().getFSymbol());
                str1 = e.getLeft().getFSymbol().symGetStringValue();
                str2 = e.getRight().getFSymbol().symGetStringValue();
                // Both strings are parsed as decimal ints, so 10 > 9 gives yes even though the
                // strings compare the other way. Text that does not parse, such as hex or a number
                // beyond int range, gives no instead of throwing.
                try {
                    int1 = Integer.parseInt(str1);
                    int2 = Integer.parseInt(str2);
                    return (int1>int2)?Symbol.yes:Symbol.no;
                } catch (NumberFormatException nfe){
                    return Symbol.no;
                }
                 
            // Same parsing rule as E_GT, here and in the two kinds below.
            case Expression.E_LT:
                symManager.symCalcValue(e.getLeft().getFSymbol());
                symManager.symCalcValue(e.getRight().getFSymbol());
                str1 = e.getLeft().getFSymbol().symGetStringValue();
                str2 = e.getRight().getFSymbol().symGetStringValue();
                try {
                    int1 = Integer.parseInt(str1);
                    int2 = Integer.parseInt(str2);
                    return (int1<int2)?Symbol.yes:Symbol.no;
                } catch (NumberFormatException nfe){
                    return Symbol.no;
                }

            case Expression.E_GT_EQUAL:
                symManager.symCalcValue(e.getLeft().getFSymbol());
                symManager.symCalcValue(e.getRight().getFSymbol());
                str1 = e.getLeft().getFSymbol().symGetStringValue();
                str2 = e.getRight().getFSymbol().symGetStringValue();
                try {
                    int1 = Integer.parseInt(str1);
                    int2 = Integer.parseInt(str2);
                    return (int1>=int2)?Symbol.yes:Symbol.no;
                } catch (NumberFormatException nfe){
                    return Symbol.no;
                }
            case Expression.E_LT_EQUAL:
                symManager.symCalcValue(e.getLeft().getFSymbol());
                symManager.symCalcValue(e.getRight().getFSymbol());
                str1 = e.getLeft().getFSymbol().symGetStringValue();
                str2 = e.getRight().getFSymbol().symGetStringValue();
                try {
                    int1 = Integer.parseInt(str1);
                    int2 = Integer.parseInt(str2);
                    return (int1<=int2)?Symbol.yes:Symbol.no;
                } catch (NumberFormatException nfe){
                    return Symbol.no;
            } 
            // E_CHOICE, E_RANGE and E_NONE are not evaluated and give no.
            default:
                return Symbol.no;
            }
        }

}
