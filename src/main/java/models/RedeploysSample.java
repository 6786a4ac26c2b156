/*
 * Stores timed samples of an integer value tied to an access token. Static queries give the row
 * count, the newest sample time, and a summed total converted from milliseconds to hours. The
 * public accessors route every field access through _ebean_intercept: preGetter before reads, and
 * preSetter and postSetter around writes with a PropertyChangeEvent. The _ebean_getni_ and
 * _ebean_setni_ variants touch the fields directly without interception. The index-based
 * _ebean_getField and _ebean_setField pairs map positions 0 to 5, in the order listed by
 * _ebean_getFieldNames, onto either the plain or the intercepted accessors.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.util.CalendarUtil;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import play.libs.F;

@Entity
public class RedeploysSample extends KeyedEntity{

    @Temporal(TemporalType.TIMESTAMP)
    public Date createdAt;

    public int value;

    @ManyToOne
    public AccessToken token;

    /**
     * Holds a code that intervalToString renders by name when it matches a Calendar field
     * constant.
     */
    public int interval;

    public static Finder<Long, RedeploysSample> find = new Finder<>(Long.class, RedeploysSample.class);

    public static int getTotalCount() {
        return find.findRowCount();
    }
    
    public static Calendar findNewestSampleTime() {
        // MAX over an empty table still returns one row, with a null value in it.
        SqlRow sr = Ebean.createSqlQuery("SELECT MAX(created_at) AS lastSampleTime FROM redeploys_sample").findUnique();
        
        Date lastSampleTime = sr.getTimestamp("lastSampleTime");
        return CalendarUtil.fromDate(lastSampleTime);
    }

    public static double getTimeSavedTotal() {
        // Only samples whose interval column equals 5 are summed.
        SqlQuery sqlQuery = Ebean.createSqlQuery("SELECT SUM(value) AS result FROM redeploys_sample WHERE interval = 5");
        SqlRow row = sqlQuery.findUnique();
        // SUM over no matching rows gives null, which becomes 0.0 here instead of reaching
        // getLong.
        final Object result = row.get("result");
        if (result == null) return 0.0;
        // Divides milliseconds by 3,600,000 per hour; the 60.0 forces floating division. For
        // example, a sum of 7,200,000 gives 2.0.
        return row.getLong("result") / (1000 * 60 * 60.0);
    }

    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
                .append("createdAt", getCreatedAt())
                .append("value", getValue())
                .append("interval", intervalToString(getInterval()));
        // The token id is added only when a token is set, so samples without a token still print.
        if (getToken() != null) {
            builder.append("token.id", getToken().id);
        }
        return builder.toString();
    }

    /**
     * Names the listed Calendar field constants; any other code is printed as its number, so 99
     * becomes "99".
     */
    private static String intervalToString(int i) {
        switch (i) {
            case Calendar.DAY_OF_MONTH:
                return "dayOfMonth";
            case Calendar.MONTH:
                return "month";
            case Calendar.HOUR:
                return "hour";
            case Calendar.MINUTE:
                return "minute";
            case Calendar.SECOND:
                return "second";
            case Calendar.MILLISECOND:
                return "millisecond";
            default:
                return String.valueOf(i);
        }
    }

    /**
     * Each public accessor goes through the intercepted variant, so the intercept sees every read
     * and write made through the bean's API.
     */
    public Date getCreatedAt() {
        return _ebean_get_createdAt();
    }

    public void setCreatedAt(Date createdAt) {
        _ebean_set_createdAt(createdAt);
    }

    public int getValue() {
        return _ebean_get_value();
    }

    public void setValue(int value) {
        _ebean_set_value(value);
    }

    public AccessToken getToken() {
        return _ebean_get_token();
    }

    public void setToken(AccessToken token) {
        _ebean_set_token(token);
    }

    public int getInterval() {
        return _ebean_get_interval();
    }

    public void setInterval(int interval) {
        _ebean_set_interval(interval);
    }

    // GENERATED {{{

    private static String _EBEAN_MARKER = "models.RedeploysSample";
    /**
     * Returns the fixed class-name marker string.
     */
    public String   _ebean_getMarker() { return _EBEAN_MARKER; }
    protected Date   _ebean_get_createdAt() { _ebean_intercept.preGetter("createdAt"); return createdAt; }
    protected void   _ebean_set_createdAt(Date newValue) {
        // The old value is read through the intercepted getter before assignment, so the event
        // carries both old and new values; postSetter receives that event once the field holds the
        // new value.
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "createdAt", _ebean_get_createdAt(), newValue);
        this.createdAt = newValue;
        _ebean_intercept.postSetter(evt);
    }
    /**
     * The non-intercepted pair reads and writes the field directly, with no preGetter or preSetter
     * call.
     */
    protected Date   _ebean_getni_createdAt() { return createdAt; }
    protected void   _ebean_setni_createdAt(Date newValue) { this.createdAt = newValue; }
    protected int   _ebean_get_value() { _ebean_intercept.preGetter("value"); return value; }
    protected void   _ebean_set_value(int newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "value", _ebean_get_value(), newValue);
        this.value = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected int   _ebean_getni_value() { return value; }
    protected void   _ebean_setni_value(int newValue) { this.value = newValue; }
    protected AccessToken   _ebean_get_token() { _ebean_intercept.preGetter("token"); return token; }
    protected void   _ebean_set_token(AccessToken newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "token", _ebean_get_token(), newValue);
        this.token = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected AccessToken   _ebean_getni_token() { return token; }
    protected void   _ebean_setni_token(AccessToken newValue) { this.token = newValue; }
    protected int   _ebean_get_interval() { _ebean_intercept.preGetter("interval"); return interval; }
    protected void   _ebean_set_interval(int newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "interval", _ebean_get_interval(), newValue);
        this.interval = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected int   _ebean_getni_interval() { return interval; }
    protected void   _ebean_setni_interval(int newValue) { this.interval = newValue; }
    /**
     * The copy takes the id through the non-intercepted setter and shares the same token reference
     * rather than a new AccessToken.
     */
    public Object      _ebean_createCopy() {
                    RedeploysSample copy = new RedeploysSample();
                    copy._ebean_setni_id(_ebean_getni_id());
                    copy.createdAt = createdAt;
                    copy.value = value;
                    copy.token = token;
                    copy.interval = interval;
                    return copy;  }
    /**
     * Positions 0 to 5 follow _ebean_getFieldNames; any other index throws RuntimeException.
     */
    public Object      _ebean_getField(int props, Object bean) {
                    RedeploysSample b = (RedeploysSample)bean;
                    switch (props) {
                        case 0: return b._ebean_getni__idGetSet();
                        case 1: return b._ebean_getni_id();
                        case 2: return b.createdAt;
                        case 3: return b.value;
                        case 4: return b.token;
                        case 5: return b.interval;
                        default: throw new RuntimeException("Invalid index "+props);
                    }  }
    /**
     * Same positions as _ebean_getField, but each read goes through preGetter.
     */
    public Object      _ebean_getFieldIntercept(int props, Object bean) {
                    RedeploysSample b = (RedeploysSample)bean;
                    switch (props) {
                        case 0: return b._ebean_get__idGetSet();
                        case 1: return b._ebean_get_id();
                        case 2: return b._ebean_get_createdAt();
                        case 3: return b._ebean_get_value();
                        case 4: return b._ebean_get_token();
                        case 5: return b._ebean_get_interval();
                        default: throw new RuntimeException("Invalid index "+props);
                    }  }
    /**
     * Assigns fields directly; the int properties unbox an Integer, so a null there fails at the
     * cast.
     */
    public void      _ebean_setField(int props, Object bean, Object value) {
                    RedeploysSample b = (RedeploysSample)bean;
                    switch (props) {
                        case 0: b._ebean_setni__idGetSet((F.Tuple)value); break;
                        case 1: b._ebean_setni_id((Long)value); break;
                        case 2: b.createdAt = (Date)value; break;
                        case 3: b.value = (Integer)value; break;
                        case 4: b.token = (AccessToken)value; break;
                        case 5: b.interval = (Integer)value; break;
                        default: throw new RuntimeException("Invalid index "+props);
                    }  }
    /**
     * Same positions as _ebean_setField, but each write fires preSetter and postSetter.
     */
    public void      _ebean_setFieldIntercept(int props, Object bean, Object value) {
                    RedeploysSample b = (RedeploysSample)bean;
                    switch (props) {
                        case 0: b._ebean_set__idGetSet((F.Tuple)value); break;
                        case 1: b._ebean_set_id((Long)value); break;
                        case 2: b._ebean_set_createdAt((Date)value); break;
                        case 3: b._ebean_set_value((Integer)value); break;
                        case 4: b._ebean_set_token((AccessToken)value); break;
                        case 5: b._ebean_set_interval((Integer)value); break;
                        default: throw new RuntimeException("Invalid index "+props);
                    }  }
    /**
     * The array order defines the property indices used by the four switch methods above.
     */
    public String[]      _ebean_getFieldNames() {
                    return new String[] {"_idGetSet", "id", "createdAt", "value", "token", "interval"};
                }
    /**
     * Empty body: the class declares no embedded properties to mark as loaded.
     */
    public void _ebean_setEmbeddedLoaded() {

                    ;
                }
    /**
     * With no embedded properties, nothing embedded is ever new or dirty.
     */
    public boolean _ebean_isEmbeddedNewOrDirty() {
                    return false;
                }
    /**
     * Returns a blank instance with every field at its default.
     */
    public Object      _ebean_newInstance() {
                    return new RedeploysSample();
                }


    // }}}
}
