/*
 * Turns the model id and the scenario, year and period into four SimpleVo values when it is built.
 * Both constructors look up the model's number by its id through MemberReader. Only the other
 * three come from the arguments, either simple items or (id, number) pairs. toString joins the
 * four numbers.
 */
package kd.fi.bcm.business.convert.query;

import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The model, scenario, year and period a conversion runs in.
 */
public class BaseData {

    private final SimpleVo model;
    private final SimpleVo scene;
    private final SimpleVo year;
    private final SimpleVo period;

    public BaseData(Long modelId, SimpleItem scenario, SimpleItem year, SimpleItem period) {
        // Only the model's id is passed in; its number comes from the member lookup.
        this.model = SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId);
        this.scene = SimpleVo.newOne(scenario.getNumber(), scenario.getId());
        this.year = SimpleVo.newOne(year.getNumber(), year.getId());
        this.period = SimpleVo.newOne(period.getNumber(), period.getId());
    }

    public BaseData(Long modelId, Pair<Long, String> scenario, Pair<Long, String> year, Pair<Long, String> period) {
        this.model = SimpleVo.newOne(MemberReader.findModelNumberById(modelId), modelId);
        // In a Pair p1 is the id and p2 the number, so they swap into SimpleVo's (number, id)
        // order; Pair (7, "S1") becomes "S1(7)".
        this.scene = SimpleVo.newOne(scenario.p2, scenario.p1);
        this.year = SimpleVo.newOne(year.p2, year.p1);
        this.period = SimpleVo.newOne(period.p2, period.p1);
    }

    /**
     * The model: its number is the model (cube) number.
     */
    public SimpleVo getModel() {
        return model;
    }

    public SimpleVo getScene() {
        return scene;
    }

    public SimpleVo getYear() {
        return year;
    }

    public SimpleVo getPeriod() {
        return period;
    }

    /**
     * The number of the model's cube, which is the model number.
     */
    public String getCube() {
        return model.number;
    }

    @Override
    public String toString() {
        // Numbers only, no ids: model M1, scenario S1, year FY1, period P1 give "M1|S1|FY1|P1".
        return model.number + "|" + scene.number + "|" + year.number + "|" + period.number;
    }
}
