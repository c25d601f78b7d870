/*
 * Holds the settings of a BCM member selector and derives from them the pieces the selector forms
 * query with. check rejects a missing model or dimension id, and loadData then fills entity
 * number, dimension number and name, sort order, root member and view flag from the dimension
 * record. getRangeItems and getStorageTypes supply combo options, fields builds the select list,
 * and $filters and getSelectRangeFilter build query filters. The builder factory methods return
 * the BCM tree builders used for the member tree and the custom-property tree.
 */
package kd.fi.bcm.formplugin.dimension.memberf7;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.util.QFBuilder;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.memberf7.enums.F7RangeTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class BcmMemberF7Parameter extends AbstractMemberF7Parameter {

	private static final String DEFAULT_ORDER = "longnumber";
	
	private static final String DEFAULT_LEAF_LIST = "bcm_memberf7";

	private static final String DEFAULT_LEAF_RANGE = "bcm_memberf8";
	
	private static final String DEFAULT_FIELDS = "id,name,number,parent.id,isleaf";

	private static final String DEFAULT_SIMPLENAME = ",simplename";
	
	/**
	 * Decides which scope options getRangeItems offers; DEFAULT trims the full list.
	 */
	private F7RangeTypeEnum rangeType=F7RangeTypeEnum.DEFAULT;
	private boolean includeRateCslScheme;
	private boolean filterExchangeRate=true;
	private boolean permFilterF7=true;
	private boolean enableGrantPerm=true;
	private boolean showSimpleName=true;

	public BcmMemberF7Parameter() {
	}
	
	public BcmMemberF7Parameter(@NotNull Long modelId, @NotNull String dimensionNumber) {
		super(modelId, dimensionNumber);
	}
	
	public boolean isEnableGrantPerm() {
		return enableGrantPerm;
	}

	public void setEnableGrantPerm(boolean enableGrantPerm) {
		this.enableGrantPerm = enableGrantPerm;
	}

	public boolean isPermFilterF7() {
		return permFilterF7;
	}

	public void setPermFilterF7(boolean permFilterF7) {
		this.permFilterF7 = permFilterF7;
	}

	public boolean isFilterExchangeRate() {
		return filterExchangeRate;
	}

	public void setFilterExchangeRate(boolean filterExchangeRate) {
		this.filterExchangeRate = filterExchangeRate;
	}

	public boolean isIncludeRateCslScheme() {
		return includeRateCslScheme;
	}

	public void setIncludeRateCslScheme(boolean includeRateCslScheme) {
		this.includeRateCslScheme = includeRateCslScheme;
	}

	public void setRangeType(F7RangeTypeEnum rangeType) {
		this.rangeType = rangeType;
	}
	public F7RangeTypeEnum getRangeType() {
		return rangeType;
	}

	public boolean isShowSimpleName() {
		return showSimpleName;
	}

	public void setShowSimpleName(boolean showSimpleName) {
		this.showSimpleName = showSimpleName;
	}

	/**
	 * Collects the ids of every cached member of the entity and returns the subset the permission
	 * service reports as readable or writable.
	 */
	protected Set<Long> loadPermission() {
		Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(getEntityNumber(), MemberReader.findModelNumberById(getModelId()));
		return PermissionServiceImpl.getInstance(getModelId()).matchReadOrWritePermMembers(getDimensionId(),getEntityNumber(), new ArrayList<Long>(allNodeFromCache.keySet()));//根据成员缓存获取有权限的成员ID
	}
	
	@Override
	public boolean canShowCustomProperty() {
		return true;
	}
	
	/**
	 * Both ids are required; a null model id is reported before a null dimension id.
	 */
	public void check() {
		if (Objects.isNull(getModelId())) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空。", "MemberF7Parameter_0", "fi-bcm-formplugin", new Object[0]));
		}
		if (Objects.isNull(getDimensionId())) {
			throw new KDBizException(ResManager.loadKDString("维度不能为空。", "MemberF7Parameter_1", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Throws when no dimension record exists for the id, reusing the same message as check.
	 */
	public void loadData() {
		DynamicObject dimension = MemberReader.getDimensionDynById(getDimensionId());
		if (dimension == null) {
			throw new KDBizException(ResManager.loadKDString("维度不能为空。", "MemberF7Parameter_1", "fi-bcm-formplugin", new Object[0]));
		}
		setEntityNumber(dimension.getString("membermodel"));
		setDimensionNumber(dimension.getString("number"));
		setDimensionName(dimension.getString("name"));
		setOrderBy(DEFAULT_ORDER);
		// The root member is the one whose number equals the dimension number; if it is not found
		// the root member id stays unset.
		IDNumberTreeNode rootMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), getDimensionNumber(), getDimensionNumber());
		if (rootMember != IDNumberTreeNode.NotFoundTreeNode) {
			setRootMemberId(rootMember.getId());
		}
		
		// The view is shown only for the entity dimension.
		setShowView(DimTypesEnum.ENTITY.getNumber().equals(getDimensionNumber()));
	}


	protected DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber) {
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimensionNumber);
		return getDimension(dimensionId);
	}


	protected DynamicObject getDimension(@NotNull Long dimensionId) {
		return MemberReader.getDimensionDynById(dimensionId);
	}

	public boolean isView() {
		return false;
	}

	public String getF7FormId() {
		return DEFAULT_LEAF_LIST;
	}

	public String getF8FormId() {
		return DEFAULT_LEAF_RANGE;
	}
	
	/**
	 * The fastjson annotation keeps this derived list out of JSON. ALL gives every RangeEnum
	 * value, DEFAULT those up to VALUE_110, SELF only VALUE_10 and VALUE_50; any other rangeType,
	 * including null, yields an empty list.
	 */
	@JSONField(serialize = false, deserialize = false)
	public List<ComboItem> getRangeItems() {
		List<ComboItem> items = new ArrayList<>();
		if(rangeType == F7RangeTypeEnum.ALL){
			items = getAllRange();
		}
		if (rangeType == F7RangeTypeEnum.DEFAULT) {
			items = getDefault();
		}
		if (rangeType == F7RangeTypeEnum.SELF){
			items = getSelf();
		}
		return items;		
	}
	
	@Override
	public String getCustomPropertyValueForm() {
		return "bcm_definedpropertyvalue";
	}

	public String getCustomPropertyForm() {
		return "bcm_definedproperty";
	}

	/**
	 * 选择范围自身相关选项
	 */
	private List<ComboItem> getSelf(){
		List<ComboItem> list = new ArrayList<>();
		// Each option's value is the range's integer as a string, which getDefault parses back.
		list.add(new ComboItem(new LocaleString(RangeEnum.VALUE_10.getName()), String.valueOf(RangeEnum.VALUE_10.getValue())));
		list.add(new ComboItem(new LocaleString(RangeEnum.VALUE_50.getName()), String.valueOf(RangeEnum.VALUE_50.getValue())));
		return list;
	}
	
	/**
	 * 选择范围默认值选项
	 */
	@JSONField(serialize = false, deserialize = false)
	private List<ComboItem> getDefault() {
		List<ComboItem> items = getAllRange();		
		// Keeps items whose numeric value is at most VALUE_110's value; a range with a larger
		// value is dropped.
		items.removeIf(item -> Integer.parseInt(item.getValue()) > RangeEnum.VALUE_110.getValue());
		return items;
	}
	
	/**
	 * 选择范围全部选项
	 */
	@JSONField(serialize = false, deserialize = false)
	private List<ComboItem> getAllRange() {
		RangeEnum[] values = RangeEnum.values();
		List<ComboItem> items = new ArrayList<>(values.length);
		for (RangeEnum _range : values) {
			items.add(new ComboItem(new LocaleString(_range.getName()), String.valueOf(_range.getValue())));
		}
		return items;
	}

	@JSONField(serialize = false, deserialize = false)
	public boolean enableGrantPerm() {
		// Grant permission is on only when this flag and the global "isPEnableGrantPerm" parameter
		// are both true.
		return isEnableGrantPerm() && ConfigServiceHelper.getGlobalBoolParam("isPEnableGrantPerm");
	}
	
	/**
	 * Falls back to DEFAULT_FIELDS when no fields are set (null or empty). With showSimpleName on,
	 * ",simplename" is appended even to custom fields, so empty fields yield
	 * "id,name,number,parent.id,isleaf,simplename".
	 */
	public String fields() {
		String _fields = getFields();
		if(StringUtils.isEmpty(getFields())) 
			_fields = DEFAULT_FIELDS;
		if(isShowSimpleName()) 
			_fields += DEFAULT_SIMPLENAME;			
		return _fields;
	}
	
	@Override
	protected QFBuilder $filters(boolean isBuildTree) {
		// For the entity dimension the inherited filters are narrowed to rows whose cslscheme
		// equals the current view id.
		if(DimTypesEnum.ENTITY.getNumber().equals(getDimensionNumber())){
			return super.$filters(isBuildTree).add(new QFilter("cslscheme", "=", getViewId()));
		}
		return super.$filters(isBuildTree);
	}

	/**
	 * Turns the member-to-range map into one filter; a null or empty map gives the filter of an
	 * empty builder.
	 */
	protected QFilter getSelectRangeFilter() {
		final QFBuilder qFilter = new QFBuilder();
		if (getSelectRange() == null || getSelectRange().isEmpty()) {
			return qFilter.toFilter();
		}
		final Set<Long> memberIds = new HashSet<>();
		getSelectRange().forEach((memberId, range) -> {
			IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), getEntityNumber(), memberId);
			// An id absent from the member cache is kept only when its range is VALUE_10, and then
			// matched by id alone; other ranges for such ids add nothing.
			if (memberById == IDNumberTreeNode.NotFoundTreeNode) {
				if (range == RangeEnum.VALUE_10.getValue()) {
					memberIds.add(memberId);
				}
			} else {
				// For a cached member, the permission strategy for its range builds the scope
				// filter.
				MembBaseItem membBaseItem = new MembRangeItem(getEntityNumber(),
						memberId,
						memberById.getNumber(),
						range, false, getModelId());
				buildFilter(qFilter,
						PermControlStrategy.getStrategy(RangeEnum.getRangeByVal(range))
								.buildFilterByScope(membBaseItem));
			}
		});

		// The id filter is appended on every call, even when memberIds is empty.
		buildFilter(qFilter, new QFilter("id", "in", memberIds));
		return qFilter.toFilter();
	}


	/**
	 * The first filter becomes the base and each later one is OR-ed on, so the result matches the
	 * union of all scopes.
	 */
	private static void buildFilter(QFBuilder builder, QFilter qfilter) {
		if (builder.size() == 0) {
			builder.add(qfilter);
		} else {
			builder.or(qfilter);
		}
	}


	/**
	 * True when the id is found in the member cache of this model and entity.
	 */
	protected boolean isMember(Long memberId) {
		IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), getEntityNumber(), memberId);
		return memberById != IDNumberTreeNode.NotFoundTreeNode;
	}

	@Override
	public BaseTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter){
		return BcmCustomPropertyMemberTreeBuilder.get(f7Parameter);
	}

	@Override
	public BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter){
		return BcmMemberTreeBuilder.get(f7Parameter);
	}

	@JSONField(serialize = false, deserialize = false)
	public List<ComboItem> getStorageTypes() {
		// One option per StorageTypeEnum constant, valued by its OIndex; 16 is only the initial
		// capacity.
		List<ComboItem> comboItems = new ArrayList<>(16);
		for (StorageTypeEnum storageTypeEnum : StorageTypeEnum.values()) {
			comboItems.add(new ComboItem(new LocaleString(storageTypeEnum.getName()), storageTypeEnum.getOIndex()));
		}
		return comboItems;
	}

}
