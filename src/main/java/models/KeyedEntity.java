package models;

import java.beans.PropertyChangeEvent;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import play.db.ebean.Model;
import play.libs.F;

/**
 * Holds the id of every entity. Enhanced by hand, like AccessToken: the _ebean_*_id methods are
 * the ones its subclasses call, and the marker field keeps the agent from enhancing it again.
 */
@MappedSuperclass
public class KeyedEntity extends Model {

    @Id
    public Long id;

    private static String _EBEAN_MARKER = "models.KeyedEntity";

    public Long getId() {return _ebean_get_id();}
    public void setId(Long id) {_ebean_set_id(id);}
    public String _ebean_getMarker() {return _EBEAN_MARKER;}

/**
 * The id is never intercepted: reading it does not load the bean, and setting it does not make it dirty.
 */
protected Long _ebean_get_id() {return id;}
protected void _ebean_set_id(Long newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetter(false,"id",_ebean_get_id(),newValue);id = newValue;_ebean_intercept.postSetter(evt);}
protected Long _ebean_getni_id() {return id;}
protected void _ebean_setni_id(Long _newValue) {id = _newValue;}
public Object _ebean_createCopy() {KeyedEntity p = new KeyedEntity();p.id = id;return p;}
public Object _ebean_getField(int n, Object b) {KeyedEntity p = (KeyedEntity)b;switch (n) {case 0: return p._ebean_getni__idGetSet();case 1: return p.id;default: throw new RuntimeException("Invalid index "+n);}}
public Object _ebean_getFieldIntercept(int n, Object b) {KeyedEntity p = (KeyedEntity)b;switch (n) {case 0: return p._ebean_get__idGetSet();case 1: return p._ebean_get_id();default: throw new RuntimeException("Invalid index "+n);}}
public void _ebean_setField(int n, Object b, Object v) {KeyedEntity p = (KeyedEntity)b;switch (n) {case 0: p._ebean_setni__idGetSet((F.Tuple<Boolean, Long>)v); return;case 1: p.id = (Long)v; return;default: throw new RuntimeException("Invalid index "+n);}}
public void _ebean_setFieldIntercept(int n, Object b, Object v) {KeyedEntity p = (KeyedEntity)b;switch (n) {case 0: p._ebean_set__idGetSet((F.Tuple<Boolean, Long>)v); return;case 1: p._ebean_set_id((Long)v); return;default: throw new RuntimeException("Invalid index "+n);}}
public String[] _ebean_getFieldNames() {return new String[] {"_idGetSet","id"};}
public boolean _ebean_isEmbeddedNewOrDirty() {return false;}
public void _ebean_setEmbeddedLoaded() {}
public Object _ebean_newInstance() {return new KeyedEntity();}
}
