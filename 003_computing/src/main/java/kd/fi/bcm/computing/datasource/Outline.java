/*
 * Gives rule scripts the outline of the model whose cube the connection opens, taking the cube
 * name as the model number. Members are looked up through MemberReader and extension fields
 * through a bcm_structofextend query. Each outline holds its own ScriptBuiltin, but its
 * ComputingContext is null until setComputingContext is called.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/**
 * The outline of the model whose cube the connection opens: the cube number is the model number.
 */
public class Outline implements IOutline {

    private final OlapConnection olapConnection;
    private final ScriptBuiltin builtin = new ScriptBuiltin();
    private ComputingContext computingContext;

    public Outline(OlapConnection olapConnection) {
        this.olapConnection = olapConnection;
    }

    @Override
    public String getModelNum() {
        return olapConnection.getCubeName();
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    public void setComputingContext(ComputingContext computingContext) {
        this.computingContext = computingContext;
    }

    @Override
    public ScriptBuiltin getBuiltin() {
        return builtin;
    }

    @Override
    public OutlineNode getAggNode(String dimNumber, String memberNumber) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNum(), dimNumber, memberNumber);
        // MemberReader's not-found node is turned into null, so callers test for null instead.
        return node == IDNumberTreeNode.NotFoundTreeNode ? null : new OutlineNode(node.getId(), node.getNumber());
    }

    @Override
    public ExtOutlineNode getExtAggNode(String number, String modelNum) {
        // The filter uses the modelNum argument, not this outline's cube name, and no matching row
        // gives null.
        DynamicObject field = QueryServiceHelper.queryOne("bcm_structofextend", "id,number",
                new QFilter[]{new QFilter("model.number", "=", modelNum), new QFilter("number", "=", number)});
        return field == null ? null : new ExtOutlineNode(field.getLong("id"), field.getString("number"));
    }
}
