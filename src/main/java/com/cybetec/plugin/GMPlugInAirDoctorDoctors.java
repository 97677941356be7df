/*
 * Supplies the filtered doctor list for a panel and handles the filter buttons and controls around
 * it. getArticles builds or reuses a FilteredDoctors for the collection of the requested record.
 * That object is the shared state read by the counters and getFirstClinic, and it is re-filtered
 * after each filter change. Button ids arrive as strings and are parsed to numbers. Clicks on the
 * sort, location, visit-place, date and address controls also re-filter and refresh, and
 * AirDrFilter.resetFilter clears all filters together.
 */
package com.cybetec.plugin;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodeRadioButton;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.FilteredDoctors;
import com.cybetec.services.data.airdr.filter.AirDrFilter;
import com.cybetec.services.data.airdr.filter.ClinicFilter;
import com.cybetec.services.data.airdr.filter.HomeVisitFilter;
import com.cybetec.services.data.airdr.filter.LocationFilter;
import com.cybetec.services.data.airdr.filter.VisitTimeFilter;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.List;

public class GMPlugInAirDoctorDoctors extends GMPlugIn {

    private FilteredDoctors mDoctors;

    /**
     * Filters are cleared only when the flag is false.
     */
    @Override
    public void onApplicationOpen(boolean x, String date) {
        if (!x) {
            AirDrFilter.resetFilter();
        }
    }

    /**
     * The requested article id names a record whose first collection selects the doctor set; with
     * no such record, null is returned.
     */
    @Override
    public GetArticlesResult getArticles(Article article) {
        Data doctor = mTemplate.getData(article.id);
        if (doctor != null) {
            GetArticlesResult result = new GetArticlesResult();
            updateDoctors(doctor.firstCollection);
            result.datas = mDoctors.getDoctors();
            result.collection = doctor.firstCollection;
            return result;
        } else {
            return null;
        }
    }

    /**
     * Both counters read the last filtered list and return 0 before getArticles has built one.
     */
    int getFilteredDoctorsCount() {
        return mDoctors != null ? mDoctors.getDoctors().size() : 0;
    }

    int getFilteredUrgentDoctorsCount() {
        return mDoctors != null ? mDoctors.urgentCounts : 0;
    }

    /**
     * Button 1 is always focused, 2 while the urgent visit-time filter is on, 3 when home visits
     * are enabled with the clinic filter off, and 8 during a call. Ids that don't parse become 0
     * and are not focused.
     */
    @Override
    public boolean isButtonFocused(String panelBaseId, String buttonId) {
        int id = ParseUtils.parseInteger(buttonId, 0);
        switch (id) {
            case 1:
                return true;
            case 2: {
                VisitTimeFilter visitTimeFilter = new VisitTimeFilter();

                return visitTimeFilter.isUrgent();
            }
            case 3: {
                ClinicFilter clinicFilter = new ClinicFilter();
                HomeVisitFilter homeVisitFilter = new HomeVisitFilter();

                return !clinicFilter.isEnabled() && homeVisitFilter.isEnabled();
            }
            case 8:
                return GaiaApp.module().getVoIP().inCall();
        }
        return false;
    }

    /**
     * Buttons 2 and 3 toggle their filter and 4 clears all filters, each followed by a re-filter.
     */
    @Override
    public void action(String panelBaseId, String buttonId, int sourcePageId) {
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        int id = ParseUtils.parseInteger(buttonId, 0);
        switch (id) {
            case 1:
                getUI().closeClickedPage();
                filter();
                break;
            case 2: {
                VisitTimeFilter visitTimeFilter = new VisitTimeFilter();

                if (visitTimeFilter.isUrgent()) {
                    visitTimeFilter.reset();
                } else {
                    visitTimeFilter.setUrgent();
                }
                filter();
                break;
            }
            case 3: {
                HomeVisitFilter homeVisitFilter = new HomeVisitFilter();

                homeVisitFilter.toggle();
                filter();
                break;
            }
            case 4: {
                AirDrFilter.resetFilter();
                filter();
                break;
            }
            // Opens the panel's page on the tab matching the active filter: 2 for urgent,
            // otherwise 1 for home visits, otherwise 0. The tip is shown only after the page has
            // opened.
            case 5: {
                int tab = 0;
                VisitTimeFilter visitTimeFilter = new VisitTimeFilter();
                if (visitTimeFilter.isUrgent()) {
                    tab = 2;
                } else {
                    HomeVisitFilter homeVisitFilter = new HomeVisitFilter();
                    if (homeVisitFilter.isEnabled()) {
                        tab = 1;
                    }
                }
                manager.selectTab(panelBaseId, tab);
                getUI().openPage(sourcePageId, panelBaseId, new CompleteListener() {
                    @Override
                    public void complete() {
                        manager.showTip("!AirDrMessages-29-2");
                    }
                });
                break;
            }
            case 6: {
                getUI().closeClickedPage();
                manager.acceptTermsOfUse();
                break;
            }

            // The page is closed once logout finishes, whatever the success flag.
            case 7:
                getUI().portalLogout(new Portal.ActionListener() {
                    @Override
                    public void onFinished(boolean success) {
                        getUI().closeClickedPage();
                    }
                });
                break;
            // The call button is handled entirely by the dialer plugin, which receives the same
            // arguments.
            case 8: {
                GMPlugInDialer dialer = getPlugIn(GMPlugInDialer.class, true);
                dialer.action(panelBaseId, buttonId, sourcePageId);
                break;
            }
        }
    }

    /**
     * Returns null until a filtered list exists, so callers need their own fallback.
     */
    Data getFirstClinic(String doctorId) {
        return mDoctors != null ? mDoctors.getFirstClinic(doctorId) : null;
    }

    /**
     * After re-filtering, the saved scroll of the doctors panel on the current page is set back to
     * 0, so the changed list starts at the top. Does nothing before the list has been built.
     */
    void filterDoctors() {
        if (mDoctors != null) {
            mDoctors.filter();
            MainPageStackItem pageStackItem = getPageStack().getCurrentPage();
            saveScroll(pageStackItem.pageId, AirDrConstants.PANEL_DOCTORS,
                    pageStackItem.article, 0);
        }
    }

    /**
     * Used by the buttons: re-filters, then shows a dimmed waiting dialog that a delayed task
     * closes after 400 ms, while the opened page refreshes.
     */
    private void filter() {
        filterDoctors();

        getManager().showWaitingDialog(TaskRunMode.DIM);
        getUI().postDelayed(new Runnable() {
            @Override
            public void run() {
                getManager().closeWaitingDialog();
            }
        }, 400);
        getUI().refreshOpenedPage();
    }

    @Override
    public boolean overrideClickFocus() {
        return true;
    }

    /**
     * Synchronized so that concurrent calls don't both replace mDoctors. A new FilteredDoctors is
     * built only when none exists or needUpdate reports a change for this collection and its
     * records; otherwise the existing filtered state is kept.
     */
    synchronized void updateDoctors(String collection) {
        List<Data> doctors = mTemplate.getArticlesByCollection(collection, true, true);
        int result = mDoctors == null || mDoctors.needUpdate(collection, doctors) ? 1 : 0;
        if (result != 0) {
            mDoctors = new FilteredDoctors(mTemplate, collection, doctors);
        }
    }

    /**
     * Decides whether a click changed a filter: any combo box on the time-range page, the sort,
     * location and visit-place radios, the three day check boxes, or the address picker. A
     * non-empty address also selects the location filter. Unlike the buttons, these re-filter
     * without the waiting dialog.
     */
    @Override
    public void onClick(TouchNode node) {
        boolean filter = false;
        if (node.fromPage.m.id == AirDrConstants.PAGE_TIME_RANGE && node instanceof TouchNodeSelectPageComboBox) {
            filter = true;
        } else if (node instanceof TouchNodeRadioButton) {
            FieldBase field = ((TouchNodeRadioButton) node).field;
            if (field.is(AirDrConstants.RADIO_SORT)
                    || field.is(AirDrConstants.RADIO_LOCATION)
                    || field.is(AirDrConstants.RADIO_VISIT_PLACE)) {
                filter = true;
            }
        } else if (node instanceof TouchNodeCheckBox) {
            FieldBase field = ((TouchNodeCheckBox) node).field;
            if (field.is(AirDrConstants.CHECKBOX_TODAY)
                    || field.is(AirDrConstants.CHECKBOX_TOMORROW)
                    || field.is(AirDrConstants.CHECKBOX_AFTER_TOMORROW)) {
                filter = true;
            }
        } else if (node instanceof TouchNodePick) {
            FieldBase field = ((TouchNodePick) node).field;
            if (field.is(FieldName.ADDRESS_MULTI)) {
                if (StringUtils.isNotEmpty(((FieldCommon) field).getString())) {
                    new LocationFilter().select();
                }
                filter = true;
            }
        }
        if (filter) {
            filterDoctors();
            getUI().refreshAll();
        }
    }
}
