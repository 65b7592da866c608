/*
 * Represents a dependency expression as a binary tree and renders it as text. Each node carries
 * one of the E_ constants as its type, plus a left and a right ExpressionData slot. Each slot
 * holds a child node, a Symbol, or neither, depending on the type. toString and toStringWithValues
 * walk the tree through exprPrint and exprPrintWithValues, which ask exprCompareType whether a
 * child needs parentheses under its parent's operator. getLeftMostExpression and
 * getAllExpressionSymbols walk the same slots, either to reach the leftmost slot or to gather
 * symbols into a list the caller supplies.
 */
package com.belretec.kcl.core;

import java.util.List;

public class Expression {

    /**
     * Node kinds kept in type. The printers here and the evaluator in ExpressionManager switch on
     * them; a kind that a switch does not handle prints as nothing.
     */
    public static final int E_NONE=0;
    public static final int E_OR=1;
    public static final int E_AND=2;
    public static final int E_NOT=3;
    public static final int E_EQUAL=4;
    public static final int E_UNEQUAL=5;
    public static final int E_CHOICE=6;
    public static final int E_SYMBOL=7;
    public static final int E_RANGE=8;
    public static final int E_GT=9;
    public static final int E_LT=10;
    public static final int E_GT_EQUAL=11;
    public static final int E_LT_EQUAL=12;

    /**
     * One operand slot of a node, and the node type decides which field is read. E_SYMBOL reads
     * the left symbol and E_NOT the left expression. E_AND and E_OR read both expressions.
     * E_CHOICE reads the right symbol and the left expression. The comparison and range kinds read
     * both symbols.
     */
    public static class ExpressionData {
        private Expression expr = null;
        private Symbol fSymbol = null;
        
        protected void setExpr(Expression data){
            this.expr = data;
        }
        protected Expression getExpr(){
            return this.expr;
        }
        protected void setFSymbol(Symbol fSymbol){
            this.fSymbol = fSymbol;
        }
        protected Symbol getFSymbol(){
            return this.fSymbol;
        }
    }

    /**
     * Pairs an expression with a tristate number. toString prints n for Symbol.no, y for
     * Symbol.yes, and the raw number for any other value.
     */
    public static class ExpressionValue {
        private Expression expr;
        private int tristate;
        protected void setExpr(Expression expr){
            this.expr = expr;
        }
        public Expression getExpr(){
            return this.expr;
        }
        protected void setTristate(int tri){
            this.tristate = tri;
        }
        protected int getTristate(){
            return this.tristate;
        }
        public String toString(){
            // Without an expression, only the tristate part is printed, with its leading space.
            if (getExpr() != null)
                return getExpr().toString()+" tri="+((getTristate()==Symbol.no)?"n":((getTristate()==Symbol.yes)?"y":getTristate()));
            else
                return " tri="+((getTristate()==Symbol.no)?"n":((getTristate()==Symbol.yes)?"y":getTristate()));
        }
            
    }
    
    private int type;
    /**
     * Both slots start as empty ExpressionData rather than null, so callers can fill them with
     * getLeft().setFSymbol(...) straight after construction. setLeft and setRight replace a whole
     * slot.
     */
    private ExpressionData left = new ExpressionData();
    private ExpressionData right = new ExpressionData();
    
    protected void setType(int type){
        this.type = type;
    }
    protected int getType(){
        return this.type;
    }
    protected void setLeft(ExpressionData left){
        this.left = left;
    }
    protected ExpressionData getLeft(){
        return this.left;
    }
    protected void setRight(ExpressionData right){
        this.right = right;
    }
    protected ExpressionData getRight(){
    	return this.right;
    }
    public String toString(){
        StringBuffer buf = new StringBuffer();
        // Starts at E_NONE, which matches no case in exprCompareType, so the outermost operator is
        // never wrapped in parentheses.
        exprPrint(this,buf,0);
        return buf.toString();
    }
    public String toStringWithValues(){
        StringBuffer buf = new StringBuffer();
        exprPrintWithValues(this,buf,0);
        return buf.toString();        
    }
    /**
     * Follows left child expressions down until a node has none, and returns that node's left slot
     * rather than a node. For (A && B) || C the walk goes from the OR node to the AND node to the
     * symbol node of A, and returns the slot holding symbol A.
     */
    public ExpressionData getLeftMostExpression(){
        if (getLeft().getExpr() != null){
            return getLeft().getExpr().getLeftMostExpression();
        } else {
            return getLeft();
        }
    }
    
    /**
     * Visits the left slot, the left subtree, the right slot and then the right subtree, depth
     * first, and returns the same list it was given. The contains check stops a symbol from being
     * recorded twice when it occurs in several places.
     */
    public List<Symbol> getAllExpressionSymbols(List<Symbol> syms,boolean onlyConst){
        if ((getLeft().getFSymbol() != null) && (!syms.contains(getLeft().getFSymbol()))) {
            // symbols of unknown type end the collection
            if (getLeft().getFSymbol().getType() == Symbol.S_UNKNOWN)
                return syms;
            if (onlyConst && (!getLeft().getFSymbol().symIsConst())){
                syms.add(getLeft().getFSymbol());
            }
        }
        // Reached only if the left symbol was absent, already listed, or of known type. An
        // unknown-type left symbol skips both subtrees and the right slot.
        if (getLeft().getExpr() != null){
            syms = getLeft().getExpr().getAllExpressionSymbols(syms,onlyConst);
        }
        if ((getRight().getFSymbol() != null) && (!syms.contains(getRight().getFSymbol()))) {
            if (getRight().getFSymbol().getType() == Symbol.S_UNKNOWN)
                return syms;
            if (onlyConst && (!getRight().getFSymbol().symIsConst())){
                syms.add(getRight().getFSymbol());
            }
        }
        if (getRight().getExpr() != null){
            syms = getRight().getExpr().getAllExpressionSymbols(syms,onlyConst);
        }
        return syms;
    }
    
    // returns 1 when t2 binds weaker than t1 and needs parentheses
    private int  exprCompareType(int t1, int t2) {
    	// A kind under the same kind, such as a && b && c or !!a, gets no parentheses.
    	if (t1 == t2)
        	return 0;
        // Cases fall through, so a parent kind needs parentheses for every kind further down the
        // chain EQUAL/UNEQUAL, NOT, AND, OR, CHOICE, NONE. A parent E_AND with a child E_OR enters
        // at E_AND, matches t2 == E_OR and returns 1, giving a && (b || c). A parent E_OR with a
        // child E_AND matches nothing and returns -1, giving a || b && c.
        switch (t1) {
        case E_EQUAL:
        case E_UNEQUAL:
          if (t2 == E_NOT)
                  return 1;
        case E_NOT:
          if (t2 == E_AND)
        	  return 1;
        case E_AND:
          if (t2 == E_OR)
        	  return 1;
        case E_OR:
          if (t2 == E_CHOICE)
        	  return 1;
        case E_CHOICE:
          if (t2 == E_NONE)
        	  return 1;
        }
        return -1;      	
    }
    /**
     * prevtoken is the kind of the parent node and decides, through exprCompareType, whether e is
     * wrapped.
     */
    public void exprPrint(Expression e, StringBuffer data, int prevtoken){
        // An absent child of NOT, AND or OR is written as y.
        if (e == null) {
            data.append("y");
            return;
        }
        
        if (exprCompareType(prevtoken, e.getType()) > 0){
            data.append("(");
        }
        
        switch (e.getType()) {
        case E_SYMBOL:
          // A symbol without a name prints its prompt text instead, and prints nothing if it has
          // neither.
          if (e.getLeft().getFSymbol().getName() != null)
            data.append(e.getLeft().getFSymbol().getName());
          else if (e.getLeft().getFSymbol().symGetPromptProp() != null)
              data.append(e.getLeft().getFSymbol().symGetPromptProp().getText());
          break;
        case E_NOT:
          data.append("!");
          // Passing E_NOT as the parent kind makes a compound operand print as !(a && b).
          exprPrint(e.getLeft().getExpr(), data, E_NOT);
          break;
        case E_EQUAL:
          data.append(e.getLeft().getFSymbol().getName());
          data.append("=");
          data.append(e.getRight().getFSymbol().getName());
          break;
        case E_UNEQUAL:
          data.append(e.getLeft().getFSymbol().getName());
          data.append("!=");
          data.append(e.getRight().getFSymbol().getName());
          break;
        case E_OR:
          exprPrint(e.getLeft().getExpr(), data, E_OR);
          data.append(" || ");
          exprPrint(e.getRight().getExpr(), data, E_OR);
          break;
        case E_AND:
          exprPrint(e.getLeft().getExpr(), data, E_AND);
          data.append(" && ");
          exprPrint(e.getRight().getExpr(), data, E_AND);
          break;
        case E_CHOICE:
            // The choice's own symbol sits in the right slot and the rest of the chain in the left
            // expression. A chain of E_CHOICE nodes therefore prints as X ^ Y ^ Z, without
            // parentheses, because the kinds are equal.
            data.append(e.getRight().getFSymbol().getName());
            if (e.getLeft().getExpr() != null) {
                data.append(" ^ ");
                exprPrint(e.getLeft().getExpr(), data, E_CHOICE);
            }
            break;
        case E_RANGE:
            data.append("[");
            data.append(e.getLeft().getFSymbol().getName());
            data.append("-");
            data.append(e.getRight().getFSymbol().getName());
            data.append("]");
            break;
        case E_GT:
            data.append(e.getLeft().getFSymbol().getName());
            data.append(">");
            data.append(e.getRight().getFSymbol().getName());
              break;
        case E_LT:
            data.append(e.getLeft().getFSymbol().getName());
            data.append("<");
            data.append(e.getRight().getFSymbol().getName());
              break;
        case E_GT_EQUAL:
            data.append(e.getLeft().getFSymbol().getName());
            data.append(">=");
            data.append(e.getRight().getFSymbol().getName());
            break;
        case E_LT_EQUAL:
            data.append(e.getLeft().getFSymbol().getName());
            data.append("<=");
            data.append(e.getRight().getFSymbol().getName());
        break;
        }
        // Repeats the opening test, so a parenthesis is closed exactly when one was opened.
        if (exprCompareType(prevtoken, e.getType()) > 0){
            data.append(")");
        }
        
      
    }
    /**
     * Same walk and parenthesis rule as exprPrint, but each named symbol is followed by its
     * display value as NAME [=value]. A symbol shown by its prompt text gets no value.
     */
    public void exprPrintWithValues(Expression e, StringBuffer data, int prevtoken){
        if (e == null) {
            data.append("y");
            return;
        }
        
        if (exprCompareType(prevtoken, e.getType()) > 0){
            data.append("(");
        }
        
        switch (e.getType()) {
        case E_SYMBOL:
          if (e.getLeft().getFSymbol().getName() != null)
            data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
          else if (e.getLeft().getFSymbol().symGetPromptProp() != null)
              data.append(e.getLeft().getFSymbol().symGetPromptProp().getText());
          break;
        case E_NOT:
          data.append("!");
          exprPrintWithValues(e.getLeft().getExpr(), data, E_NOT);
          break;
        case E_EQUAL:
          data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
          data.append("=");
          data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
          break;
        case E_UNEQUAL:
          data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
          data.append("!=");
          data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
          break;
        case E_OR:
          exprPrintWithValues(e.getLeft().getExpr(), data, E_OR);
          data.append(" || ");
          exprPrintWithValues(e.getRight().getExpr(), data, E_OR);
          break;
        case E_AND:
          exprPrintWithValues(e.getLeft().getExpr(), data, E_AND);
          data.append(" && ");
          exprPrintWithValues(e.getRight().getExpr(), data, E_AND);
          break;
        case E_CHOICE:
            data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
            if (e.getLeft().getExpr() != null) {
                data.append(" ^ ");
                exprPrintWithValues(e.getLeft().getExpr(), data, E_CHOICE);
            }
            break;
        case E_RANGE:
            data.append("[");
            data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
            data.append("-");
            data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
            data.append("]");
            break;
        case E_GT:
            data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
            data.append(">");
            data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
              break;
        case E_LT:
            data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
            data.append("<");
            data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
              break;
        case E_GT_EQUAL:
            data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
            data.append(">=");
            data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
            break;
        case E_LT_EQUAL:
            data.append(e.getLeft().getFSymbol().getName() + " [="+e.getLeft().getFSymbol().symGetDisplayValue()+"]");
            data.append("<=");
            data.append(e.getRight().getFSymbol().getName() + " [="+e.getRight().getFSymbol().symGetDisplayValue()+"]");
        break;
        }
        if (exprCompareType(prevtoken, e.getType()) > 0){
            data.append(")");
        }
        
      
    }
}
