/*
 * Holds one name change of an entity member: its entry id, a validity range and names kept per
 * language. The constructor seeds both name maps for the current request's language. getName and
 * getSimpleName look up the caller's language and, on a miss, query bcm_entitymembertree for this
 * entry once and cache the answer in the map, which is shared by every caller of the same
 * instance.
 */
package kd.fi.bcm.common.cache.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * bcm_entitymembertree 存储名称变更记录
 */
public class EntityNameRecord implements Serializable {
    public static final String CACHE_KEY = "bcm_entitymembertree_name_change_record";
    private static final long serialVersionUID = -6874519438112382860L;
    /**
     * Id of the name-change entry row, also used as the filter value in the lazy lookups.
     */
    private Long id;
    /**
     * Keyed by the language enum's name(). Values are never null, because ConcurrentHashMap
     * refuses null.
     */
    private Map<String,String> localNames;
    private Map<String,String> localSimpleNames;
    private Date nameEffDate;
    private Date nameExpDate;

    public EntityNameRecord() {
    }

    /**
     * A null name or simpleName makes this throw NullPointerException, since ConcurrentHashMap
     * rejects null values. Both are stored under the language of the request that builds the
     * record.
     */
    public EntityNameRecord(Long id, String name, String simpleName, Date nameEffDate, Date nameExpDate) {
        this.id = id;
        this.nameEffDate = nameEffDate;
        this.nameExpDate = nameExpDate;
        String langName = RequestContext.getOrCreate().getLang().name();
        localNames = new ConcurrentHashMap<>(4);
        localNames.put(langName, name);
        localSimpleNames = new ConcurrentHashMap<>(4);
        localSimpleNames.put(langName, simpleName);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        String langName = RequestContext.getOrCreate().getLang().name();
        return localNames.computeIfAbsent(langName,k->{
            // Runs only on a miss for this language. The result, including the fallback, is
            // stored, so later calls in the same language skip the query.
            DynamicObject dyn=QueryServiceHelper.queryOne("bcm_entitymembertree", "namechangerds.namerds" , new QFilter[]{new QFilter("namechangerds.id", "=", id)});
            String localeName;
            if(dyn!=null&&dyn.getString("namechangerds.namerds")!=null){
                localeName=dyn.getString("namechangerds.namerds");
            }else{
                // When no row or no name is found, this reuses whichever stored value the iterator
                // yields first. Right after construction, that is the name given to the
                // constructor.
                localeName= localNames.values().iterator().next();
            }
            return localeName;
        });
    }
    public String getSimpleName() {
        String langName = RequestContext.getOrCreate().getLang().name();
        // Same lazy fill-in as getName; when no simple name is found it falls back to the simple
        // name stored at construction.
        return localSimpleNames.computeIfAbsent(langName,k->{
            DynamicObject dyn=QueryServiceHelper.queryOne("bcm_entitymembertree", "namechangerds.simplenamerds" , new QFilter[]{new QFilter("namechangerds.id", "=", id)});
            String localeName;
            if(dyn!=null&&dyn.getString("namechangerds.simplenamerds")!=null){
                localeName=dyn.getString("namechangerds.simplenamerds");
            }else{
                localeName= localSimpleNames.values().iterator().next();
            }
            return localeName;
        });
    }

    public Date getNameEffDate() {
        return nameEffDate;
    }

    public void setNameEffDate(Date nameEffDate) {
        this.nameEffDate = nameEffDate;
    }

    public Date getNameExpDate() {
        return nameExpDate;
    }

    public void setNameExpDate(Date nameExpDate) {
        this.nameExpDate = nameExpDate;
    }

    @Override
    public String toString() {
        return "EntityNameRecord{" + "id=" + id + ", localNames=" + localNames + ", localSimpleNames=" + localSimpleNames
            + ", nameEffDate=" + nameEffDate + ", nameExpDate=" + nameExpDate + '}';
    }
}
