package kd.fi.bcm.task.common;

import java.util.Calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Works out the members a plan's operation runs on.
 */
public class OperatorHelper {

    private OperatorHelper() {
    }

    /**
     * The year and period (member ids) a plan runs for: the ones given when not 0, else those of
     * the month of the run, FY&lt;year&gt; and M_M&lt;month, two digits&gt;, in the model (by number, or
     * the plan's model when empty). A member that the model lacks is an error.
     */
    public static Pair<Long, Long> calYearAndPeriod(PlanParam planParam, String modelNumber, long yearId, long periodId) {
        // A null or empty model number falls back to the number of the plan's own model.
        String modelNum = StringUtils.isEmpty(modelNumber) ? MemberReader.findModelNumberById(planParam.getModelId()) : modelNumber;
        // Calendar.getInstance uses the default time zone, so the year and month are those of the
        // server's zone at the run time.
        Calendar runTime = Calendar.getInstance();
        runTime.setTimeInMillis(planParam.getExecuteTime());
        long year = yearId != 0L ? yearId
                : memberId(modelNum, SysDimensionEnum.Year.getNumber(), "FY" + runTime.get(Calendar.YEAR));
        long period = periodId != 0L ? periodId
                : memberId(modelNum, SysDimensionEnum.Period.getNumber(), String.format("M_M%02d", runTime.get(Calendar.MONTH) + 1));
        return new Pair<>(year, period);
    }

    /**
     * Looks up a member by number, or throws a KDBizException that names the dimension and the
     * number.
     */
    private static long memberId(String modelNum, String dimNum, String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        // A missing member comes back as the NotFoundTreeNode sentinel, compared by identity, not
        // as null.
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”中没有成员“%2$s”。", "OperatorHelper_0", "fi-bcm-business"), dimNum, number));
        }
        return node.getId();
    }
}
