package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.List;

class Symbol {

  String name;
  SymbolTable scope;
  private PlsqlType type;
  Loc loc;

  private Usage assigned;  // knows variable has been assigned at least once - 'may be null'

  // the scope parm can be null for privately used temporary symbols.
  Symbol(SymbolTable scope, String name, PlsqlType type, Loc loc, Object label) {
    this.scope = scope;
    this.name = (name == null) ? "" : name;
    this.type = type;
    this.loc = loc;
    Usage u = new Usage(this, loc, label);
    this.assigned = u;
    if ((scope != null) && !this.name.equals("") ) { // don't add throwaway symbols 
      scope.define(this, loc);
    }
  }

  PlsqlType getType() {
    return type;
  }

  Loc getLoc() {
    return loc;
  }

  /**
   * @return the usage that last assigned to this
   */
  public Usage getAssigned() {
    return assigned;
  }

  void assignUsage(Usage u) {
    this.assigned = u;
  }

  void setScope(SymbolTable symbols) {
    this.scope = symbols;
  }

  @Override
  public String toString() {
    return name + " " + type;
  }

  static class VariableSym extends Symbol {

    VariableSym(SymbolTable scope, String name, PlsqlType type, Loc loc, Object label) {
      super(scope, name, type, loc, label);
    }
  }

  static class FunctionSym extends Symbol {
    FunctionSym(SymbolTable scope, String name, PlsqlType.Function type, Loc loc, Object label) {
      super(scope,  name,type,loc,label);
      this.name = name;
    }

    FunctionSym(SymbolTable scope, String name, ArrayList<ParmSpec> parms, Loc loc, Object label) {
      this (scope, name,
          new PlsqlType.Function(new FuncFormal(parms, loc, label)),
          loc, label);
      this.name = name;
    }

    FuncFormal addSignature(FuncFormal formal) {
      return getType().addSignature(formal);
    }

    List<FuncFormal> getOverloads() {
      return getType().getOverloads();
    }

    List<Loc> getAllLocs() {
      ArrayList<Loc> ret = new  ArrayList<Loc>();
      for (FuncFormal formal : getOverloads()) 
        ret.add(formal.getLoc());
      return ret;
    }

    @Override
    PlsqlType.Function getType() {
      return (PlsqlType.Function)super.getType();
    }


    @Override
    public String toString() {
      return super.toString();
    }
  }

  static class ObjectSym extends Symbol {

    ObjectSym(SymbolTable scope, String name, PlsqlType type, Loc loc, Object label) {
      super(scope,  name, type, loc, label);
    }
  }

  /**
   * for all (including nulls) return a new symbol with the correct type
   * @return a new symbol matching the type class of type
   */
  static Symbol createSymbolForType(SymbolTable enclosingScope, String name, PlsqlType  type, Loc loc, Object lbl) {
    switch (type.getTypeClass()) {
    case RECORD:
      return new SymbolTable.RecordSym(name, enclosingScope, ((PlsqlType.Record)type).fields, loc);
    case FUNCTION:
      return new FunctionSym(enclosingScope, name, (PlsqlType.Function)type, loc, lbl);
    case EXCEPTION:                   // exception considered as a special type of scalar                  
    case SCALAR:
    case COLLECTION:
      return new Symbol(enclosingScope, name, type, loc, null);
    default:
      throw new SqlInjectionAnalysisFailure(SqlInjectionAnalysisFailure.SqlInjectionFailureTypes.SAF_INTERNAL_ERROR,"Unexpected symbol type",type);
    }
  }
}
