// Stand-in for the host platform's run of a job: its state and the data the task handed back (JSON).
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private String jobId;
    private String status;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /** "COMPLETED", "FAILED" (ended) or "RUNNING". */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** Whether the run has ended (completed or failed). */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status);
    }

    /** The data the task fed back last, as JSON, or null. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
