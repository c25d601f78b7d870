package kd.fi.bcm.business.integration.mapping;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * 按来源/目标产品取映射属性。
 */
class MappingPropertyFactory {

    /**
     * The ledger balances go into the model through a combined mapping of account and change type;
     * other product pairs map every dimension singly.
     */
    static MappingProperty getInstance(IProduct source, IProduct target) {
        if (IntegrateProductEnum.NGACC_CProduct.getNumber().equals(source.getNumber())
                && IntegrateProduct.NG.equals(target.getNumber())) {
            return new MappingProperty(new String[][]{{"Account", "ChangeType"}, {"AccountView", "ChangeType"}});
        }
        return new MappingProperty(new String[0][]);
    }
}
