/*
 * Holds a serializable snapshot of template counts: a total given at construction, one TmplCount
 * set through setEcStatus or setEcCount, and a map of TmplCount keyed by org id that addPcStatus
 * fills one org at a time. Each TmplCount carries three independent mutable counters, which the
 * outer class only stores and hands back.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TaskTmplStatus implements Serializable{
    
    private static final long serialVersionUID = 4999351194431552317L;

    private int total;

    /**
     * Plain mutable holder of three int counters; nothing checks their ranges or how they relate
     * to each other.
     */
    public static class TmplCount{
        private int complete;
        
        
        private int commit;
        
        private int chkup;
        
        public TmplCount(int complete, int commit, int chkup) {
            super();
            this.complete = complete;
            this.commit = commit;
            this.chkup = chkup;
        }
        public int getComplete() {
            return complete;
        }
        public void setComplete(int complete) {
            this.complete = complete;
        }
        public int getCommit() {
            return commit;
        }
        public void setCommit(int commit) {
            this.commit = commit;
        }
        public int getChkup() {
            return chkup;
        }
        public void setChkup(int chkup) {
            this.chkup = chkup;
        }
    }
    
    /**
     * Stays null until setEcStatus or setEcCount is called, so callers of getEcCount must handle
     * null.
     */
    private TmplCount ecCount;
    
    private Map<Long, TmplCount> pcStatusMap;
    
    public TaskTmplStatus(int total) {
        super();
        this.total = total;
        this.pcStatusMap = new HashMap<>(16);
    }
    
    public void setEcStatus(int complete, int conmit, int chkup) {
        this.ecCount = new TmplCount(complete, conmit, chkup);
    }
    
    /**
     * Puts a new TmplCount under orgId in the current map; a repeated orgId replaces the earlier
     * counts rather than adding to them.
     */
    public void addPcStatus(Long orgId, int complete, int conmit, int chkup) {
        this.pcStatusMap.put(orgId, new TmplCount(complete, conmit, chkup));
    }
    
    

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public TmplCount getEcCount() {
        return ecCount;
    }

    public void setEcCount(TmplCount ecCount) {
        this.ecCount = ecCount;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller show up here.
     */
    public Map<Long, TmplCount> getPcStatusMap() {
        return pcStatusMap;
    }

    public void setPcStatusMap(Map<Long, TmplCount> pcStatusMap) {
        this.pcStatusMap = pcStatusMap;
    }
    
}
