/*
 * Stores access tokens as Ebean entities, each tied to an AccessGroup and a Product. The group
 * holds the token's name, auth token, license type and its deleted and total flags. Most static
 * finders build on getFind, which hides tokens whose group is deleted. Free seats come from a raw
 * SQL count that depends on the license type: unexpired leases for floating licenses, active seat
 * reservations for the others. One inactive "total" token per product is found or created on
 * demand, and all field access goes through intercepting accessors so the persistence layer can
 * lazy-load values and track changes.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.bean.EntityBean;
import com.avaje.ebean.common.BeanSet;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.talnolio.licensing.LicenseType;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.validation.Constraints;
import play.db.ebean.Model;
import play.libs.F;

/**
 * AccessToken represents a token (and its corresponding group) that can be generated to grant access.
 *
 */

@Entity
public class AccessToken extends KeyedEntity implements EntityBean {
	
    private static final Logger log = LoggerFactory.getLogger(AccessToken.class);
    
	/**
	 * Base name for a newly created total group; when the name is taken, a "$" and a counter are
	 * appended (see getFreeTotalTokenName).
	 */
	private static final String DEFAULT_TOTAL_TOKEN_NAME = "__total";
	
	// the maximum number of users for this Token; null or 0 means unlimited.
	@Column
	@Constraints.Min(1)
    @Constraints.Max(999999)
	private Integer maxUsers;

	// whether this Token is active or not.
	public boolean isActive;
	
	/**
	 * Because insertable is false, the column is left out of the INSERT and the database supplies
	 * its value; setting createdAt before the first save has no effect on the stored row.
	 */
	@Column(insertable=false)
	@Temporal(TemporalType.TIMESTAMP)
    public Date createdAt;
    
	/**
	 * Stored as the enum constant's name, so renaming a Product constant stops existing rows from
	 * matching.
	 */
	@Enumerated(EnumType.STRING)
	public Product product;
	
	/**
	 * Cascade ALL makes a save of the token also save its group, which getOrCreateTotalToken
	 * relies on when it builds a brand-new total group.
	 */
	@ManyToOne(cascade=CascadeType.ALL)
	public AccessGroup group;

	// statistics for this Access Token.
	@OneToMany(cascade=CascadeType.ALL)
	@JoinColumn(name="token_id", nullable=false)
	@JsonBackReference
	public Set<Statistics> statistics;

	/**
	 * Leases are joined on token_id; findActiveFloatingUsersCount counts rows in the same lease
	 * table with its own SQL rather than through this set.
	 */
	@OneToMany(cascade=CascadeType.ALL)
	@JoinColumn(name="token_id", nullable=false)
	@JsonBackReference
	public Set<Lease> leases;
    
    /**
     * Queries made directly on this finder (findById, getTotalCount, fixModel) do not get the
     * deleted-group filter that getFind adds.
     */
    private static Model.Finder<Long,AccessToken> find = new Model.Finder<Long, AccessToken>(Long.class, AccessToken.class);
    private static String _EBEAN_MARKER = "models.AccessToken";

    /**
     * Every token starts with a fresh group so getGroup is never null right after construction;
     * callers such as getOrCreateTotalToken replace it with setGroup.
     */
    public AccessToken() {
        setGroup(new AccessGroup());
    }
    
	/**
	 * The group is named, typed and given an auth token before the token is marked active;
	 * licenseType must not be null because getCode is called on it.
	 */
	public AccessToken(String name, LicenseType licenseType, Product product) {
		setGroup(new AccessGroup());
		getGroup().setName(name);
        getGroup().setLicenseType(licenseType.getCode());
		setProduct(product);
        getGroup().generateAuthToken();
        setIsActive(true);
	}

	/**
	 * Writes go through the intercepting setter so the change is recorded for the next save.
	 */
	public void setMaxUsers(Integer maxUsers) {
		_ebean_set_maxUsers(maxUsers);
	}

	public Integer getMaxUsers() {
		return _ebean_get_maxUsers();
	}

	public String getNameForCharts() {
		return getGroup().getNameForCharts();
	}

    /**
     * Callers chain further conditions onto this list, so every query built from it excludes
     * tokens whose group is deleted.
     */
    public static ExpressionList<AccessToken> getFind() {
        return find.where().eq("group.isDeleted", false); // never select deleted;
    }

    public static List<AccessToken> all(LicenseType licenseType) {
        // The raw aliases assume the token table is t0 and the joined group table is t1; results
        // are ordered newest first.
        return getFind().where().eq("t1.license_type", licenseType.getCode()).order("t0.created_at desc").findList();
    }

	public static AccessToken findById(Long id) {
		// byId ignores the deleted flag, so the next line maps a token whose group is deleted to
		// null, matching what getFind would return.
		AccessToken accessToken = find.byId(id);
        if (accessToken != null && accessToken.getGroup().getIsDeleted()) accessToken = null;
        return accessToken;
	}

    /**
     * It's actually the AccessGroup's authToken.
     */
    public static AccessToken findByToken(String token, Product product) {
        // findUnique returns null when nothing matches and throws when more than one token shares
        // the same auth token and product.
        return AccessToken.getFind().where().eq("group.authToken", token).eq("product", product).findUnique();
    }

	/**
	 * A null, zero or negative maxUsers all count as no restriction.
	 */
	public boolean hasMaxUsersRestriction() {
		return _ebean_get_maxUsers() != null && _ebean_get_maxUsers() > 0;
	}

	public String getAccessUrl() {
		return this.getGroup().getAccessUrl();
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AccessToken that = (AccessToken) o;

        // Two tokens are equal only if the superclass says so and their groups carry the same auth
        // token.
        return getGroup().getAuthToken().equals(that.getGroup().getAuthToken());
    }

    @Override
    public int hashCode() {
        // Guards against a missing group or auth token; otherwise the token's hash is added to the
        // superclass hash.
        if (getGroup() != null && getGroup().getAuthToken() != null) {
            return super.hashCode() + getGroup().getAuthToken().hashCode();
        } else {
            return super.hashCode();
        }
    }

    /**
     * Number of seats still free; 1 when there is no max users restriction.
     */
    public int countUnusedSeats() {
        // Unlimited tokens report 1 rather than a count, so a caller testing for a positive result
        // always sees a free seat.
        if (!hasMaxUsersRestriction()) return 1;
        // The seat source depends on the group's license type, for example maxUsers 10 with 3
        // unexpired floating leases gives 7; the result is not clamped at zero.
        if (LicenseType.LS_FLOATING.getCode().equals(getGroup().getLicenseType())) {
          return _ebean_get_maxUsers() - findActiveFloatingUsersCount(_ebean_get_id());
        } else {
          return _ebean_get_maxUsers() - findActiveManagedUsersCount(_ebean_get_id());
        }
    }

    public LicenseType getLicenseType() {
        return LicenseType.fromCode(getGroup().getLicenseType());
    }

    /**
     * Counts seat reservations for the token where both the reservation and its user are active.
     */
    public static Integer findActiveManagedUsersCount(Long accessTokenId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(1) as activeCount ");
        sql.append("FROM access_token at ");
        sql.append("JOIN seat_reservation sr ON sr.access_token_id = at.id ");
        sql.append("JOIN rebel_user ru ON ru.id = sr.rebel_user_id ");
        sql.append("WHERE sr.is_active = true AND ru.is_active = true ");
        sql.append("AND at.id = :tokenId ");
        SqlQuery sqlQuery = Ebean.createSqlQuery(sql.toString());
        sqlQuery.setParameter("tokenId", accessTokenId);
        SqlRow sqlRow = sqlQuery.findUnique();
        return sqlRow.getInteger("activeCount");
    }
    
    
    /**
     * Counts unexpired floating-type leases for the token; a null count is returned as 0.
     */
    public static Integer findActiveFloatingUsersCount(Long tokenId) {
        SqlRow singleResult = Ebean.createSqlQuery("SELECT COUNT(*) AS activeCount FROM lease WHERE token_id = :token_id AND expired = 0 AND license_type = :license_type")
                .setParameter("token_id", tokenId)
                .setParameter("license_type", LicenseType.LS_FLOATING.getCode())
                .findUnique();

        Integer activeCount = singleResult.getInteger("activeCount");
        return activeCount == null ? 0 : activeCount;
    }

    @Override
    public String toString() {
        // Only scalar fields are printed, so toString does not load the group or the collections.
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
                .append("id", id)
                .append("maxUsers", maxUsers)
                .append("isActive", getIsActive())
                .append("product", getProduct())
                .toString();
    }

    public static AccessToken getOrCreateTotalToken(Product product) {
        // First looks for an existing total token for this product by the group's total flag,
        // through the t1 alias of the joined group.
        AccessToken existingToken = getFind().where().eq("t1.is_total_token", true).eq("product", product).findUnique();
        if (existingToken != null) return existingToken;

        // A single total group is shared across products; a new one is built only when none exists
        // yet.
        AccessGroup totalTokenGroup = AccessGroup.findTotalTokenGroup();
        if (totalTokenGroup == null) {
            // group does not exist yet; create it
            totalTokenGroup = new AccessGroup();
            totalTokenGroup.setName(getFreeTotalTokenName());
            totalTokenGroup.setIsTotalToken(true);
            // The total group gets a fixed auth token instead of calling generateAuthToken.
            totalTokenGroup.setAuthToken(".");
            totalTokenGroup.setLicenseType(LicenseType.LS_FLOATING.getCode());
            log.info("Creating a total AccessGroup with name " + totalTokenGroup.getName());
        }
        log.info("Creating a total AccessToken in group " + totalTokenGroup.getName());
        // The no-arg constructor's own group is replaced on the next line.
        AccessToken totalToken = new AccessToken();
        totalToken.setGroup(totalTokenGroup);
        // Kept inactive, so the total token is not counted by getActiveAccessTokensCount.
        totalToken.setIsActive(false);
        totalToken.setProduct(product);
        // This save also persists a newly built group because of the cascade on group.
        totalToken.save();
        return totalToken;
    }

	/**
	 * Get a free token name. Used to determine the name of the __total AccessToken
	 */
	private static String getFreeTotalTokenName() {
		// Tries "__total", then "__total$0", "__total$1" and so on until isTokenNameFree accepts
		// one.
		String name = DEFAULT_TOTAL_TOKEN_NAME;
		int i = 0;
		while (!isTokenNameFree(name)) {
			name = DEFAULT_TOTAL_TOKEN_NAME + "$" + i;
			i++;
		}
		return name;
	}

	/**
	 * Get (or create) the magic "total token" for the given product.
	 */
    public static AccessToken getTotalToken(Product product) {
        // Delegates to getOrCreateTotalToken, so a call can insert a row when the token is
        // missing.
        return getOrCreateTotalToken(product);
    }

	public static AccessToken findTotalToken(Long accessId) {
		// Resolves the token's product, then returns (or creates) that product's total token.
		return getTotalToken(findById(accessId).getProduct());
	}

	public static List<AccessToken> getAccessTokenListForCharts(Product product) {
		// The total token is placed first, followed by every non-deleted token of the product
		// except those in a total group, so it appears exactly once.
		List<AccessToken> accessTokens = getFind().where().eq("product", product).findList();
		
    	final List<AccessToken> chartsTokens = new ArrayList<AccessToken> ();
    	chartsTokens.add(getTotalToken(product));
    	for (AccessToken token : accessTokens){
    		if (!token.getGroup().getIsTotalToken()) {
    			chartsTokens.add(token);
    		}
    	}
    	return chartsTokens;
    }

	public static int getActiveAccessTokensCount() {
		// Only active, non-deleted tokens are counted.
		return getFind().where().eq("isActive", true).findRowCount();
	}

	public static int getActiveAccessTokensCount(LicenseType licenseType) {
        return getFind().where().eq("isActive", true).eq("license_type", licenseType.getCode()).findRowCount();
	}

	public static int getTotalCount() {
		// Uses the unfiltered finder, so tokens in deleted groups are counted too; only tokens in
		// total groups are excluded.
		return find.where().eq("group.isTotalToken", false).findRowCount();
	}

    /**
     * Deactivates tokens whose group is deleted but still marked active.
     */
    public static void fixModel() {
        // Must use find rather than getFind, because getFind would drop exactly the deleted-group
        // tokens this method looks for; each one is saved on its own.
        List<AccessToken> accessTokens = find.where().eq("group.isDeleted", true).eq("isActive", true).findList();
        for (AccessToken accessToken : accessTokens) {
            accessToken.setIsActive(false);
            accessToken.save();
        }
        // Logs only when at least one token was changed.
        if (accessTokens.size() > 0) log.info("Corrected nr of models: " + accessTokens.size());
    }

	private static boolean isTokenNameFree(String name) {
        // findUnique yields null when no token matches, which is what marks the name as free.
        AccessToken token = getFind().where().eq("name", name).findUnique();
		return token == null;
	}

/**
 * The public accessors delegate to the intercepting versions below so that reads and writes are
 * tracked.
 */
public boolean getIsActive() {return _ebean_get_isActive();}
public void setIsActive(boolean isActive) {_ebean_set_isActive(isActive);}
public Date getCreatedAt() {return _ebean_get_createdAt();}
public void setCreatedAt(Date createdAt) {_ebean_set_createdAt(createdAt);}
public Product getProduct() {return _ebean_get_product();}
public void setProduct(Product product) {_ebean_set_product(product);}
public AccessGroup getGroup() {return _ebean_get_group();}
public void setGroup(AccessGroup group) {_ebean_set_group(group);}
public Set<Statistics> getStatistics() {return _ebean_get_statistics();}
public void setStatistics(Set<Statistics> statistics) {_ebean_set_statistics(statistics);}
public Set<Lease> getLeases() {return _ebean_get_leases();}
public void setLeases(Set<Lease> leases) {_ebean_set_leases(leases);}
public String _ebean_getMarker() {return _EBEAN_MARKER;}

/**
 * preGetter is called before the read so the interceptor can load the property first.
 */
protected Integer _ebean_get_maxUsers() {_ebean_intercept.preGetter("maxUsers");return maxUsers;}
/**
 * preSetter receives the old value (read through the intercepting getter) and the new value;
 * postSetter finishes recording the change.
 */
protected void _ebean_set_maxUsers(Integer newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"maxUsers",_ebean_get_maxUsers(),newValue);maxUsers = newValue;_ebean_intercept.postSetter(evt);}
/**
 * The non-intercepting variants read or write the field directly and are used by the copy and
 * field-index methods.
 */
protected Integer _ebean_getni_maxUsers() {return maxUsers;}
protected void _ebean_setni_maxUsers(Integer _newValue) {maxUsers = _newValue;}
protected boolean _ebean_get_isActive() {_ebean_intercept.preGetter("isActive");return isActive;}
protected void _ebean_set_isActive(boolean newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"isActive",_ebean_get_isActive(),newValue);isActive = newValue;_ebean_intercept.postSetter(evt);}
protected boolean _ebean_getni_isActive() {return isActive;}
protected void _ebean_setni_isActive(boolean _newValue) {isActive = _newValue;}
protected Date _ebean_get_createdAt() {_ebean_intercept.preGetter("createdAt");return createdAt;}
protected void _ebean_set_createdAt(Date newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"createdAt",_ebean_get_createdAt(),newValue);createdAt = newValue;_ebean_intercept.postSetter(evt);}
protected Date _ebean_getni_createdAt() {return createdAt;}
protected void _ebean_setni_createdAt(Date _newValue) {createdAt = _newValue;}
protected Product _ebean_get_product() {_ebean_intercept.preGetter("product");return product;}
protected void _ebean_set_product(Product newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"product",_ebean_get_product(),newValue);product = newValue;_ebean_intercept.postSetter(evt);}
protected Product _ebean_getni_product() {return product;}
protected void _ebean_setni_product(Product _newValue) {product = _newValue;}
protected AccessGroup _ebean_get_group() {_ebean_intercept.preGetter("group");return group;}
protected void _ebean_set_group(AccessGroup newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"group",_ebean_get_group(),newValue);group = newValue;_ebean_intercept.postSetter(evt);}
protected AccessGroup _ebean_getni_group() {return group;}
protected void _ebean_setni_group(AccessGroup _newValue) {group = _newValue;}
/**
 * Collection getters create an empty BeanSet when the field is null, so callers never receive
 * null.
 */
protected Set _ebean_get_statistics() {_ebean_intercept.preGetter("statistics");if (statistics == null){statistics = new BeanSet<Statistics>();}return statistics;}
/**
 * Collections use preSetterMany instead of preSetter.
 */
protected void _ebean_set_statistics(Set newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetterMany(false,"statistics",_ebean_get_statistics(),newValue);statistics = newValue;_ebean_intercept.postSetter(evt);}
protected Set _ebean_getni_statistics() {return statistics;}
protected void _ebean_setni_statistics(Set _newValue) {statistics = _newValue;}
protected Set _ebean_get_leases() {_ebean_intercept.preGetter("leases");if (leases == null){leases = new BeanSet<Lease>();}return leases;}
protected void _ebean_set_leases(Set newValue) {PropertyChangeEvent evt = _ebean_intercept.preSetterMany(false,"leases",_ebean_get_leases(),newValue);leases = newValue;_ebean_intercept.postSetter(evt);}
protected Set _ebean_getni_leases() {return leases;}
protected void _ebean_setni_leases(Set _newValue) {leases = _newValue;}
/**
 * The copy is shallow: group and both collections are shared with the original, not duplicated.
 */
public Object _ebean_createCopy() {AccessToken p = new AccessToken();p._ebean_setni_id(_ebean_getni_id());p.maxUsers = maxUsers;p.isActive = isActive;p.createdAt = createdAt;p.product = product;p.group = group;p.statistics = statistics;p.leases = leases;return p;}
/**
 * Indexes follow the order of _ebean_getFieldNames, where 0 is _idGetSet, 1 is id, 2 is maxUsers,
 * and so on up to 8 for leases; any other index throws.
 */
public Object _ebean_getField(int n, Object b) {AccessToken p = (AccessToken)b;switch (n) {case 0: return p._ebean_getni__idGetSet();case 1: return p._ebean_getni_id();case 2: return p.maxUsers;case 3: return p.isActive;case 4: return p.createdAt;case 5: return p.product;case 6: return p.group;case 7: return p.statistics;case 8: return p.leases;default: throw new RuntimeException("Invalid index "+n);}}
/**
 * Same index mapping as _ebean_getField, but it reads through the intercepting getters.
 */
public Object _ebean_getFieldIntercept(int n, Object b) {AccessToken p = (AccessToken)b;switch (n) {case 0: return p._ebean_get__idGetSet();case 1: return p._ebean_get_id();case 2: return p._ebean_get_maxUsers();case 3: return p._ebean_get_isActive();case 4: return p._ebean_get_createdAt();case 5: return p._ebean_get_product();case 6: return p._ebean_get_group();case 7: return p._ebean_get_statistics();case 8: return p._ebean_get_leases();default: throw new RuntimeException("Invalid index "+n);}}
/**
 * Assigns fields directly with casts, so a value of the wrong type throws ClassCastException.
 */
public void _ebean_setField(int n, Object b, Object v) {AccessToken p = (AccessToken)b;switch (n) {case 0: p._ebean_setni__idGetSet((F.Tuple<Boolean, Long>)v); return;case 1: p._ebean_setni_id((Long)v); return;case 2: p.maxUsers = (Integer)v; return;case 3: p.isActive = (Boolean)v; return;case 4: p.createdAt = (Date)v; return;case 5: p.product = (Product)v; return;case 6: p.group = (AccessGroup)v; return;case 7: p.statistics = (Set<Statistics>)v; return;case 8: p.leases = (Set<Lease>)v; return;default: throw new RuntimeException("Invalid index "+n);}}
/**
 * Same index mapping, but writes through the intercepting setters so each change is tracked.
 */
public void _ebean_setFieldIntercept(int n, Object b, Object v) {AccessToken p = (AccessToken)b;switch (n) {case 0: p._ebean_set__idGetSet((F.Tuple<Boolean, Long>)v); return;case 1: p._ebean_set_id((Long)v); return;case 2: p._ebean_set_maxUsers((Integer)v); return;case 3: p._ebean_set_isActive((Boolean)v); return;case 4: p._ebean_set_createdAt((Date)v); return;case 5: p._ebean_set_product((Product)v); return;case 6: p._ebean_set_group((AccessGroup)v); return;case 7: p._ebean_set_statistics((Set<Statistics>)v); return;case 8: p._ebean_set_leases((Set<Lease>)v); return;default: throw new RuntimeException("Invalid index "+n);}}
public String[] _ebean_getFieldNames() {return new String[] {"_idGetSet","id","maxUsers","isActive","createdAt","product","group","statistics","leases"};}
/**
 * Always false because the entity has no embedded beans.
 */
public boolean _ebean_isEmbeddedNewOrDirty() {return false;}
public void _ebean_setEmbeddedLoaded() {}
/**
 * New instances come from the no-arg constructor and so start with a fresh group.
 */
public Object _ebean_newInstance() {return new AccessToken();}
}
