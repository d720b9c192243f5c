/*
 * Builds and drives the left-hand navigation of a related-pages form: one clickable label per
 * related page configured for the entity type in the "hbss_entitytype_id" custom parameter, with
 * the chosen page opened inside the "mainpagepanel" container. The page list is fetched once per
 * page id and kept as JSON in the page cache; every later lookup reads that copy. Label controls
 * are declared to the client in loadCustomControlMetas and added as server-side controls in
 * beforeBindData. onGetControl rebuilds them as click targets, and afterBindData and click restyle
 * the selected label and open its page. The expand and collapse images toggle a second panel.
 */
package kd.hr.hbp.formplugin.web.rp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.rp.HRRelatePanelSetFactory;
import kd.hr.hbp.business.service.rp.RelatePageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRImageAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class HRRelatePageLeftDynamicPlugin extends HRDynamicFormBasePlugin {

    private static final String FLEX_START = "flex-start";
    /**
     * Key of the container every related page is opened into; each show parameter built here
     * targets it.
     */
    private static final String MAINPAGEPANEL = "mainpagepanel";
    /**
     * Suffix added to a page number to form the key of the flex panel wrapping that page's label,
     * for example "ABC" gives "ABCpanel". Building, restyling and reselecting all use this rule,
     * so it must stay the same in all of them.
     */
    private static final String PANEL = "panel";
    private static final Log logger = LogFactory.getLog(HRRelatePageLeftDynamicPlugin.class);
    /**
     * Page-cache key under which the JSON-serialised related-page list is kept for the lifetime of
     * one page id.
     */
    private static final String CACHE_RELATEPAGELDFT = "cache_RelatePageLeft";

    @Override
    public void initialize() {

        super.initialize();

        // The second panel starts collapsed, so the down-arrow panel is the only one shown until
        // "imgdown" is clicked.
        this.hidePartTwoPanel();
    }

    @Override
    public void registerListener(EventObject eventObject) {

        // Only the two arrow images are registered here; page labels get their click listener when
        // onGetControl rebuilds them.
        addClickListeners("imgdown", "imgup");
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs loadCustomControlMetasArgs) {

        super.loadCustomControlMetas(loadCustomControlMetasArgs);

        // The event source is the show parameter rather than a view, so the page id and entity
        // type are taken from it directly.
        FormShowParameter showParameter = (FormShowParameter) loadCustomControlMetasArgs.getSource();

        String relateEntityTypeId = (String) showParameter.getCustomParam("hbss_entitytype_id");
        String pageId = showParameter.getPageId();

        FlexPanelAp headFlexPanelAp = createRelatePageInfoPanelAp(relateEntityTypeId, pageId);

        // The generated panel's child items are grafted into the existing "flexpanelrelateinfo"
        // container instead of adding a new container, so the client renders the labels inside the
        // panel already on the form.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "flexpanelrelateinfo");
        mapHead.put("items", headFlexPanelAp.createControl().get("items"));
        List<Map<String, Object>> itemsNew = loadCustomControlMetasArgs.getItems();
        itemsNew.add(mapHead);
    }

    /**
     * Returns a vertical stack of label wrappers, one per related page, in the order of the cached
     * page list; an empty list gives a panel with no items.
     */
    private FlexPanelAp createRelatePageInfoPanelAp(String relateEntityTypeId, String pageId) {

        FlexPanelAp relatePanelAp = this.assembleRelatePanelAp("relatePageflexpanellistap");

        //加载关联页面列表信息
        List<RelatePageInfo> pageInfoList = getPageInfoList(relateEntityTypeId, pageId);
        //加载关联页面
        addAllPageLabelForRelatePanel(relatePanelAp, pageInfoList);
        return relatePanelAp;
    }

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        // The same panel is rebuilt here from the same cached list, so the server-side controls
        // match the metadata already sent in loadCustomControlMetas.
        FormView fView = (FormView) eventObj.getSource();
        String relateEntityTypeId = (String) fView.getFormShowParameter().getCustomParam("hbss_entitytype_id");
        FlexPanelAp headPanelAp = createRelatePageInfoPanelAp(relateEntityTypeId, getView().getPageId());

        Container relatePanel = this.getView().getControl("flexpanelrelateinfo");
        // Adds runtime controls to the server-side container; without this the labels exist only
        // on the client and cannot be looked up.
        relatePanel.getItems().addAll(((Container) headPanelAp.buildRuntimeControl()).getItems());
        // Registers the new controls in the view's control index so that later getControl calls
        // can find them by key.
        getView().createControlIndex(relatePanel.getItems());// 添加至控件缓存
    }

    /**
     * Called when the client reports a control the server does not know, such as a clicked page
     * label. A Label is created for a key that equals a page number in lower case, and this plugin
     * is attached as its click listener so the click reaches the click method.
     */
    @Override
    public void onGetControl(OnGetControlArgs onGetControlArgs) {

        //前台点击之后传回来的控件
        FormView formView = (FormView) onGetControlArgs.getSource();
        String relateEntityTypeId = (String) formView.getFormShowParameter().getCustomParam("hbss_entitytype_id");

        List<RelatePageInfo> pageInfoList = getPageInfoList(relateEntityTypeId, this.getView().getPageId());
        RelatePageInfo relatePage = null;
        Label relateLabel = null;

        int size = pageInfoList.size();
        for (int i = 0; i < size; i++) {

            relatePage = pageInfoList.get(i);

            // Client keys arrive in lower case, so the configured number is lower-cased before
            // comparing; for "ABC" the key "abc" matches.
            String pageKey = relatePage.getNumber().toLowerCase(Locale.ROOT);
            if (HRStringUtils.equals(pageKey, onGetControlArgs.getKey())) {
                relateLabel = new Label();
                relateLabel.setKey(pageKey);
                relateLabel.setView(this.getView());
                relateLabel.addClickListener(this);
                onGetControlArgs.setControl(relateLabel);
            }
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {

        super.afterBindData(eventObject);

        // "currentRelatePage" chooses the initially selected label; if it names a page missing
        // from the list, setSelectRelatePageLabelStyle falls back to the first page.
        String curRelatedPageKey = (String) this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
        Map<String, String> pageIconMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("pageIcons");

        setSelectRelatePageLabelStyle(curRelatedPageKey, pageIconMap);

    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        //点击label的事件
        if (evt.getSource() instanceof Label) {

            Label curClickLabel = (Label) evt.getSource();
            String labelName = curClickLabel.getKey();
            // Collapses the second panel whenever a page is chosen, so the selected label is shown
            // with the panel closed.
            this.hidePartTwoPanel();

            Map<String, String> pageIconMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("pageIcons");
            setSelectRelatePageLabelStyle(curClickLabel.getKey(), pageIconMap);
            // Opens the clicked page; the chosen key is then stored in the page cache under
            // "currentRelatePage".
            showRelatedPageInContainer(labelName);
            //把当前页签缓存起来
            this.getPageCache().put("currentRelatePage", labelName);
        } else {
            //点击展开或收齐按钮的事件
            if (evt.getSource() instanceof Vector) {
                Vector clickImg = (Vector) evt.getSource();
                // "imgup" collapses and "imgdown" expands; another Vector key does nothing.
                if (clickImg.getKey().equals("imgup")) {
                    hidePartTwoPanel();
                } else {
                    if (clickImg.getKey().equals("imgdown")) {
                        showPartTwoPanel();
                    }
                }
            }

        }

    }

    /**
     * Selects a page by number, case-insensitively. A number not in the cached list counts as not
     * permitted and the first page in the list is used instead; with an empty list nothing
     * changes. The chosen page is then opened, every other label is reset to the plain style, and
     * the chosen label is rebuilt with the selected style and optional icon.
     */
    private void setSelectRelatePageLabelStyle(String labelNumber, Map<String, String> pageIconMap) {

        String relateEntityTypeId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");
        RelatePageInfo relatePageInfo = null;
        List<RelatePageInfo> pageInfoList = this.getPageInfoList(relateEntityTypeId, this.getView().getPageId());

        //判断当前页面选择的关联页面是否具备权限
        boolean isPerm = false;
        int size = pageInfoList.size();
        for (int i = 0; i < size; i++) {
            relatePageInfo = pageInfoList.get(i);
            // Only pages in the cached list count as permitted, so the list itself is the
            // permission check. For example "abc" matches number "ABC".
            if (labelNumber.equalsIgnoreCase(relatePageInfo.getNumber())) {
                isPerm = true;
                break;
            }
        }
        // 不存在默认选中第一个有权限的页面，进行切换
        if (!isPerm) {
            if (logger.isInfoEnabled()) {
                logger.info("labelNumber:" + labelNumber + "isPerm:" + isPerm);
            }
            // With no related pages there is nothing to fall back to, so the method returns before
            // indexing the list.
            if (pageInfoList.size() == 0) {
                return;
            }
            // Fallback is the first entry in list order, taken with the number's original case.
            labelNumber = pageInfoList.get(0).getNumber();
            if (logger.isInfoEnabled()) {
                logger.info("pageInfoList.get(0).getNumber():" + pageInfoList.get(0).getNumber());
            }
        }
        // 切换默认页面
        this.showRelatedPageInContainer(labelNumber);
        // 设置页面信息列表
        this.setPageInfoList(labelNumber, pageIconMap, pageInfoList);
        // Style lookup goes through the factory with the number in upper case; if it returns no
        // entry, the other labels were still reset but no label gets the selected style.
        if (logger.isInfoEnabled()) {
            logger.info("labelNumber:" + labelNumber);
        }
        // 缓存信息中获取指定关联关系，构造设置页面样式
        relatePageInfo = HRRelatePanelSetFactory.getRelatePageInfo(relateEntityTypeId, labelNumber.toUpperCase(Locale.ROOT));
        if (Objects.isNull(relatePageInfo)) {
            return;
        }
        if (logger.isInfoEnabled()) {
            logger.info("relatePageInfo:" + relatePageInfo);
        }
        this.setSelectPage(pageIconMap, relatePageInfo);

    }

    /**
     * Rewrites two controls by key, the label and its "<number>panel" wrapper, so these keys must
     * match the ones built in addAllPageLabelForRelatePanel. Icons are looked up with the
     * lower-case number, so a map key "abc" matches page "ABC".
     */
    private void setSelectPage(Map<String, String> pageIconMap, RelatePageInfo relatePageInfo) {
        //重置当前label的样式
        LabelAp selectLabelAp = assembleSelectRelatePageLabelAp(relatePageInfo);
        this.getView().updateControlMetadata(selectLabelAp.getKey(), selectLabelAp.createControl());
        FlexPanelAp selectFlexPanelAp = assembleSelectRelatePanelAp(relatePageInfo.getNumber() + PANEL);
        selectFlexPanelAp.getItems().add(selectLabelAp);
        String number = relatePageInfo.getNumber().toLowerCase(Locale.ROOT);
        if (pageIconMap != null && !pageIconMap.isEmpty() && pageIconMap.containsKey(number)) {
            ImageAp pageIconAp = assembleImageAp(number, pageIconMap);
            selectFlexPanelAp.getItems().add(pageIconAp);
        }

        this.getView().updateControlMetadata(selectFlexPanelAp.getKey(), selectFlexPanelAp.createControl());
    }

    /**
     * Resets every page except the selected one to the unselected look by pushing new metadata for
     * its label and wrapper. A page is skipped when its lower-cased number equals labelNumber;
     * with "abc" and pages "ABC" and "DEF", only "DEF" is rewritten. Icons here are looked up with
     * the number as configured.
     */
    private void setPageInfoList(String labelNumber, Map<String, String> pageIconMap,
                                 List<RelatePageInfo> pageInfoList) {

        RelatePageInfo relatePageInfo;
        int size = pageInfoList.size();
        for (int i = 0; i < size; i++) {
            relatePageInfo = pageInfoList.get(i);
            if (!labelNumber.equals(relatePageInfo.getNumber().toLowerCase(Locale.ROOT))) {
                LabelAp relateLabelPanelAp = assembleRelatePageLabelAp(relatePageInfo);
                this.getView().updateControlMetadata(relateLabelPanelAp.getKey(), relateLabelPanelAp.createControl());
                FlexPanelAp relatePanelAp = assembleRelatePanelAp(relatePageInfo.getNumber() + PANEL);
                relatePanelAp.getItems().add(relateLabelPanelAp);
                if (pageIconMap != null && !pageIconMap.isEmpty() && pageIconMap.containsKey(relatePageInfo.getNumber())) {
                    ImageAp pageIconAp = assembleImageAp(relatePageInfo.getNumber(), pageIconMap);
                    relatePanelAp.getItems().add(pageIconAp);
                }
                this.getView().updateControlMetadata(relatePanelAp.getKey(), relatePanelAp.createControl());
            }
        }
    }

    /**
     * Opens one related page into the main container according to its page type: "1" an edit form,
     * "2" an "hr_list" list, "3" a plain form, "4" a list in the "hbp_cardviewtpl" card template.
     * An unknown type or an unknown number opens nothing.
     */
    private void showRelatedPageInContainer(String relatedNumber) {

        String relateEntityTypeId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");

        RelatePageInfo relatePageInfo =
                HRRelatePanelSetFactory.getRelatePageInfo(relateEntityTypeId, relatedNumber.toUpperCase(Locale.ROOT));

        if (Objects.isNull(relatePageInfo)) {
            return;
        }

        String relatedPageName = relatePageInfo.getPageNumber();

        if (relatePageInfo.getPageType().equals("1")) {
            setPageEdit(relatePageInfo, relatedPageName);
        } else if (relatePageInfo.getPageType().equals("2")) {

            setPageList(relatePageInfo, relatedPageName);
        } else if (relatePageInfo.getPageType().equals("4")) {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(MAINPAGEPANEL);
            formShowParameter.setFormId("hbp_cardviewtpl");
            formShowParameter.setBillFormId(relatedPageName);
            formShowParameter.setLookUp(false);
            formShowParameter.setCustomParam("type", "list");
            // All of this form's custom parameters are passed on, so the card view receives the
            // entity type and current object id too; "type" is set before this call.
            formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            this.getView().showForm(formShowParameter);
        } else if (relatePageInfo.getPageType().equals("3")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(MAINPAGEPANEL);
            formShowParameter.setFormId(relatedPageName);
            formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Opens the related entity as a list. A non-empty filter condition from the page configuration
     * is parsed with QFilter.of and applied as the list filter; otherwise every row the list
     * itself allows is shown.
     */
    private void setPageList(RelatePageInfo relatePageInfo, String relatedPageName) {
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(MAINPAGEPANEL);
        formShowParameter.setFormId("hr_list");
        formShowParameter.setBillFormId(relatedPageName);
        formShowParameter.setLookUp(false);
        formShowParameter.setCustomParam("type", "list");
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        if (HRStringUtils.isNotEmpty(relatePageInfo.getFilterCondition())) {
            QFilter qFilter = QFilter.of(relatePageInfo.getFilterCondition());
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens the related entity's form for the current main object. Rows whose main property equals
     * "currentObjectPKId" are queried, narrowed by an optional serialised filter from
     * "customPKFilter" keyed by form number. The first row found opens in view status; none opens
     * a new record.
     */
    public void setPageEdit(RelatePageInfo relatePageInfo, String relatedPageName) {

        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(relatedPageName);
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(relatedPageName);

        String currentObjId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // The current object id must be a numeric string, because Long.valueOf throws
        // NumberFormatException for null or non-numeric text.
        QFilter mainObjFilter = new QFilter(relatePageInfo.getMainPropName(), "=", Long.valueOf(currentObjId));

        Map<String, String> customPKFilterMap = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("customPKFilter");
        if (customPKFilterMap != null) {

            String customPKFilterMapValue = customPKFilterMap.get(relatedPageName);

            if (customPKFilterMapValue != null) {
                String customPKFilterStr = customPKFilterMapValue;
                // The serialised filter for this form is rebuilt with fromSerializedString and
                // joined to the main-object filter with and.
                QFilter customPKFilter = QFilter.fromSerializedString(customPKFilterStr);
                mainObjFilter.and(customPKFilter);
            }
        }

        QFilter[] objFilterArray = {mainObjFilter};
        DynamicObject[] relatePageObjArray = serviceHelper.query("id", objFilterArray);

        if (relatePageObjArray != null && relatePageObjArray.length > 0) {
            // Only the first match is used when several rows match, and only its id is fetched.
            formShowParameter.setPkId(relatePageObjArray[0].get("id"));
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
            formShowParameter.setStatus(OperationStatus.VIEW);
        } else {
            formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        formShowParameter.getOpenStyle().setTargetKey(MAINPAGEPANEL);

        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the related pages for the entity type, using the page cache of the given page id.
     * The first call reads them from the factory and stores them as JSON; later calls deserialise
     * the stored copy, so changes made after that are not seen by this page.
     */
    private List<RelatePageInfo> getPageInfoList(String relateEntityTypeId, String pageId) {

        if (logger.isInfoEnabled()) {
            logger.info("relateEntityTypeId:" + relateEntityTypeId + "pageId:" + pageId);
        }

        PageCache pageCache = new PageCache(pageId);
        String chacheStr = pageCache.get(CACHE_RELATEPAGELDFT);
        List<RelatePageInfo> pageInfoList = null;
        if (Objects.isNull(chacheStr)) {
            pageInfoList = HRRelatePanelSetFactory.getRelatePageInfoList(relateEntityTypeId);
            pageCache.put(CACHE_RELATEPAGELDFT, SerializationUtils.toJsonString(pageInfoList));
        } else {
            pageInfoList = SerializationUtils.fromJsonStringToList(chacheStr, RelatePageInfo.class);
        }
        if (logger.isInfoEnabled()) {
            logger.info("pageInfoList:" + pageInfoList.size() + "," + pageInfoList);
        }
        return pageInfoList;
    }

    /**
     * Each page becomes a label wrapped in its own "<number>panel" flex panel, appended to the
     * outer panel in list order; the label and the wrapper both take their key from the page
     * number.
     */
    private void addAllPageLabelForRelatePanel(FlexPanelAp relatePanelAp, List<RelatePageInfo> pageInfoList) {

        RelatePageInfo pageInfo = null;
        LabelAp lblRelatePageAp = null;
        FlexPanelAp relateLabelPanelAp = null;

        int size = pageInfoList.size();
        for (int i = 0; i < size; i++) {
            pageInfo = pageInfoList.get(i);

            lblRelatePageAp = assembleRelatePageLabelAp(pageInfo);

            relateLabelPanelAp = assembleRelatePanelAp(pageInfo.getNumber() + PANEL);
            relateLabelPanelAp.getItems().add(lblRelatePageAp);
            relatePanelAp.getItems().add(relateLabelPanelAp);
        }
    }

    /**
     * Builds a small clickable icon keyed "pageIcon" plus the number, its image taken from the
     * icon map entry for that number.
     */
    private ImageAp assembleImageAp(String numberStr, Map<String, String> pageIconMap) {

        String imageKeyNumStr = pageIconMap.get(numberStr);
        ImageAp pageIconAp =
                ((HRImageAp.Builder) new HRImageAp.Builder("pageIcon" + numberStr).setHeight("5px").setWidth("5px").setGrow(0)
                        .setShrink(1).setRadius("30px").setImageKey(imageKeyNumStr).setMarginTop("10px"))
                        .setClickable(true).build();
        return pageIconAp;
    }

    /**
     * Unselected wrapper: a 40px-high full-width row with a white 4px left border and the hover
     * styles below.
     */
    private FlexPanelAp assembleRelatePanelAp(String relatePanelName) {

        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(relatePanelName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("row");
        relatePanelAp.setAlignItems(FLEX_START);
        relatePanelAp.setJustifyContent(FLEX_START);
        relatePanelAp.setHeight(new LocaleString("40px"));
        relatePanelAp.setWidth(new LocaleString("100%"));
        Style style = new Style();
        Border border = new Border();
        String borderStyle = "4px_solid_#ffffff";
        border.setLeft(borderStyle);
        style.setBorder(border);
        relatePanelAp.setStyle(style);

        String hoverCss =
                "eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPiBkaXYgOmhvdmVye1xuICBcdGNvbG9yOid0aGVtZUNvbG9yJyFpbXBvcnRhbnQ7XG59In0=";
        // The string is passed unchanged to setCustomeStyles as this wrapper's custom styles; the
        // selected wrapper gets none.
        relatePanelAp.setCustomeStyles(hoverCss);
        return relatePanelAp;
    }

    /**
     * Selected wrapper: same row layout but the left border uses the theme colour, which marks the
     * current page; no width or custom styles are set.
     */
    private FlexPanelAp assembleSelectRelatePanelAp(String relatePanelName) {

        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(relatePanelName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("row");
        relatePanelAp.setAlignItems(FLEX_START);
        relatePanelAp.setJustifyContent(FLEX_START);
        relatePanelAp.setHeight(new LocaleString("40px"));

        Style style = new Style();
        Border border = new Border();
        String borderStyle = "4px_solid_themeColor";
        border.setLeft(borderStyle);
        style.setBorder(border);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }

    /**
     * Unselected label: dark text on the base label, 16px left padding and a 10px top margin for
     * vertical centring in the 40px row.
     */
    private LabelAp assembleRelatePageLabelAp(RelatePageInfo relatePageInfo) {

        LabelAp lblRelatePageAp = assembleBaseLabelAp(relatePageInfo);
        lblRelatePageAp.setForeColor("#333333");

        Style style = new Style();
        Border border = new Border();
        style.setBorder(border);
        Padding padding = new Padding();
        padding.setLeft("16px");
        style.setPadding(padding);
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        lblRelatePageAp.setStyle(style);
        return lblRelatePageAp;
    }

    /**
     * Selected label: theme-coloured text on a level-one theme background filling the whole
     * wrapper, with the 10px offset as top padding instead of margin.
     */
    private LabelAp assembleSelectRelatePageLabelAp(RelatePageInfo relatePageInfo) {

        LabelAp lblRelatePageAp = assembleBaseLabelAp(relatePageInfo);
        lblRelatePageAp.setForeColor("themeColor");
        lblRelatePageAp.setBackColor("var(--theme-color-level1)");
        lblRelatePageAp.setHeight(new LocaleString("100%"));
        lblRelatePageAp.setWidth(new LocaleString("100%"));

        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("16px");
        padding.setTop("10px");
        style.setPadding(padding);
        lblRelatePageAp.setStyle(style);
        return lblRelatePageAp;
    }

    /**
     * Id and key are the page number and the text is the page name; the label is clickable, so
     * clicks are sent to the server and resolved through onGetControl.
     */
    private LabelAp assembleBaseLabelAp(RelatePageInfo relatePageInfo) {
        LabelAp lblRelatePageAp = new LabelAp();
        lblRelatePageAp.setId(relatePageInfo.getNumber());
        lblRelatePageAp.setKey(relatePageInfo.getNumber());
        lblRelatePageAp.setName(new LocaleString(relatePageInfo.getPageName()));
        lblRelatePageAp.setFontSize(14);
        lblRelatePageAp.setClickable(true);
        return lblRelatePageAp;
    }

    /**
     * The second panel and the down-arrow panel are always shown in opposite states.
     */
    private void showPartTwoPanel() {
        this.getView().setVisible(true, "flexpanelparttwo");
        this.getView().setVisible(false, "flexpaneldownarrow");
    }

    private void hidePartTwoPanel() {
        this.getView().setVisible(false, "flexpanelparttwo");
        this.getView().setVisible(true, "flexpaneldownarrow");
    }
}
