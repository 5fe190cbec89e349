/*
 * Builds the home screen from the configured, sorted list of home widgets. Widgets are created one
 * at a time: showNextWidget takes the next model from pendingWidgets. Each widget reports back
 * through onWidgetChecked, which places it and calls showNextWidget again until the queue is
 * empty. On phones, widgets go straight into a LinearLayout, the flight info widget is taken from
 * the layout and a spacer is appended at the end. On tablets, the showable widgets go into a
 * two-column RecyclerView built once the queue is done. Widgets in shownWidgets receive pause,
 * resume and teardown calls, and widget presses become HomeNavigator calls.
 */
package com.zenritec.rave.ife.details;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.minoza.axdroid.library.util.DeviceUtils;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.constants.WidgetType;
import com.zenritec.rave.ife.ui.fragment.CategoryFragment;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.view.widget.BaseWidget;
import com.zenritec.rave.ife.view.widget.CollectionWidget;
import com.zenritec.rave.ife.view.widget.ExternalLinkWidget;
import com.zenritec.rave.ife.view.widget.FlightInfoBehaviour;
import com.zenritec.rave.ife.view.widget.FlightInfoWidget;
import com.zenritec.rave.ife.view.widget.ImageDetailsWidget;
import com.zenritec.rave.ife.view.widget.ImageWidget;
import com.zenritec.rave.ife.view.widget.ResumeWidget;
import com.zenritec.rave.ife.view.CategoryListener;

import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

public class HomeFragment extends CategoryFragment implements BaseWidget.WidgetListener {

    private HomeNavigator navigator;

    /**
     * On phones, the widget declared in the layout; on tablets, the one created for a FLIGHT_INFO
     * model.
     */
    private FlightInfoWidget flightInfoWidget;
    /**
     * Widget models not yet created, taken from the front by showNextWidget.
     */
    private ArrayList<HomeWidget> pendingWidgets;
    /**
     * Every widget that has reported its check, shown or not. It is null after onDestroyView,
     * which turns late check callbacks into no-ops.
     */
    private ArrayList<BaseWidget> shownWidgets;
    /**
     * The widget whose check is in progress; it is not in shownWidgets until its check reports
     * back.
     */
    private BaseWidget currentWidget;

    private LinearLayout widgetsHolder;
    private View spacerView;
    private RecyclerView widgetsRecycler;
    private WidgetAdapter widgetAdapter;
    private GridLayoutManager gridLayoutManager;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.getAppState().setMenuTitle("");

        host.onCategoryChanged(category);

        return inflater.inflate(R.layout.ra_fragment_home_screen, container, false);
    }

    /**
     * Refreshes the flight info widget's content, then recomputes whether it should be visible.
     */
    public void refreshFlightInfo() {
        if (flightInfoWidget != null) {
            flightInfoWidget.refresh();
        }
        updateFlightInfo();
    }

    /**
     * Tablet only: widgets whose check allowed showing, copied into WidgetAdapter when the
     * recycler is built.
     */
    private ArrayList<BaseWidget> displayedWidgets;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that is not a HomeNavigator leaves navigator null, and the null-checked
        // presses then do nothing.
        if (context instanceof HomeNavigator) {
            navigator = (HomeNavigator) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        widgetsHolder = view.findViewById(R.id.ra_widgets_holder);

        int spacerHeight = 0;

        if (!DeviceUtils.isTablet(getContext())){
            flightInfoWidget = view.findViewById(R.id.ra_flight_info_widget);
            // On phones the layout's flight info widget is kept full size and gets a
            // CoordinatorLayout behaviour.
            flightInfoWidget.setMinimized(false);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) flightInfoWidget.getLayoutParams();
            layoutParams.setBehavior(new FlightInfoBehaviour());

            // Spacer height is the panel height plus a fixed extra, or just the extra when no
            // panel height is known. For example, a panel of 120 and an extra of 40 give 160, used
            // directly as pixels.
            spacerHeight = App.getAppState().getPanelHeight() > 0 ? App.getAppState().getPanelHeight() + getContext().getResources().getInteger(R.integer.ra_empty_space_after_last_widget) : getContext().getResources().getInteger(R.integer.ra_empty_space_after_last_widget);
        }

        if (DeviceUtils.isTablet(getContext())){
            spacerHeight = App.getAppState().getPanelHeight() > 0 ? App.getAppState().getPanelHeight() + getContext().getResources().getInteger(R.integer.ra_empty_space_after_last_widget) : getContext().getResources().getInteger(R.integer.ra_empty_space_after_last_widget);
        }
        spacerView = new View(getContext());
        // The spacer is added after the last widget only on phones.
        spacerView.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, spacerHeight));

        this.rootView = view;

        loadWidgets();
    }

    /**
     * Flight info shows only when a configuration exists, it enables that widget, and the time to
     * destination is not negative.
     */
    private boolean shouldShowFlightInfo() {
        return
            App.getAppState().getConfiguration() != null
                && App.getAppState().getConfiguration().hasFlightInfoWidget()
                && App.getAppState().getTtdModel().timeToDestination >= 0;
    }

    private void updateFlightInfo() {
        if (flightInfoWidget != null) {
            flightInfoWidget.setVisibility(shouldShowFlightInfo() ? View.VISIBLE : View.GONE);
        }
    }

    private void loadWidgets() {
        if (App.getAppState().getConfiguration() != null) {
            HomeWidget[] homeScreenWidgets = App.getAppState().getConfiguration().getSortedWidgets();
            // A reload tears down the widgets of the previous load, as onDestroyView does.
            if (shownWidgets != null) {
                for (BaseWidget widget : shownWidgets) {
                    widget.onDestroyView();
                    widget.setWidgetListener(null);
                }
            }
            // Copies the sorted models into a mutable queue and starts fresh result lists for this
            // load.
            pendingWidgets = new ArrayList<>(Arrays.asList(homeScreenWidgets));
            shownWidgets = new ArrayList<>();

            displayedWidgets = new ArrayList<>();
            showNextWidget();
        }
    }

    private void showNextWidget() {
        if (getContext() == null) {
            // Fragment not added anymore
        }
        else if (pendingWidgets.size() == 0) {
            // With the queue empty, every widget has been checked: tablets build the recycler and
            // phones get the trailing spacer.
            initWidgetsRecycler();
            if (spacerView != null && !DeviceUtils.isTablet(getContext())) {
                widgetsHolder.addView(spacerView);
            }
        }
        else {
            currentWidget = createWidget(pendingWidgets.remove(0));
            // A model with no widget is skipped by moving on to the next model at once.
            if (currentWidget == null) {
                showNextWidget();
            } else {
                currentWidget.setWidgetListener(this);
                // The chain continues only when this widget calls onWidgetChecked.
                currentWidget.startWidgetCheckAndInit();
            }
        }
    }

    /**
     * Returns null for a type with no case below, and on phones for FLIGHT_INFO when the layout
     * holds no flight info widget.
     */
    private BaseWidget createWidget(HomeWidget widgetModel) {
        BaseWidget widgetToReturn = null;
        Timber.d("##### Widget type is: " + widgetModel.getType().getWidgetClassName());
        switch (widgetModel.getType()) {
            case IMAGE_DETAILS:
                widgetToReturn = new ImageDetailsWidget(getContext(), widgetModel);
                break;
            case IMAGE:
                widgetToReturn = new ImageWidget(getContext(), widgetModel);
                break;
            case FEATURED:
                widgetToReturn = new CollectionWidget(getContext(), widgetModel);
                break;
            case RESUME:
                widgetToReturn = new ResumeWidget(getContext(), widgetModel);
                break;
            case FLIGHT_INFO:
                if (DeviceUtils.isTablet(getContext())){
                    widgetToReturn = new FlightInfoWidget(getContext(), widgetModel);
                    widgetToReturn.setWidgetModel(widgetModel);
                    flightInfoWidget = (FlightInfoWidget) widgetToReturn;
                } else {
                    // Phones reuse the flight info widget from the layout
                    widgetToReturn = flightInfoWidget;
                    if (widgetToReturn != null) {
                        widgetToReturn.setWidgetModel(widgetModel);
                    }
                }
                break;
            case EXTERNAL_LINK:
                widgetToReturn = new ExternalLinkWidget(getContext(), widgetModel);
        }

        return widgetToReturn;
    }

    private void initWidgetsRecycler() {
        Timber.d("All widgets initialized");
        currentWidget = null;
        // Phones already hold their widgets in widgetsHolder, so only tablets build the recycler.
        if (DeviceUtils.isTablet(getContext())){
            widgetsRecycler = rootView.findViewById(R.id.ra_home_widgets_recycler_view);

            // Two columns; WidgetSpanSizeLookup decides which widgets take both.
            gridLayoutManager =  new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
            gridLayoutManager.setSpanSizeLookup(new WidgetSpanSizeLookup());
            widgetsRecycler.setLayoutManager(gridLayoutManager);

            // The adapter copies displayedWidgets when created, so it must be built after the
            // queue has finished.
            widgetAdapter = new WidgetAdapter();

            widgetsRecycler.setAdapter(widgetAdapter);

            // A reload builds the recycler again, which keeps its one spacing decoration.
            if (widgetsRecycler.getItemDecorationCount() == 0) {
                int spacing = getResources().getDimensionPixelSize(R.dimen.ra_home_widgets_spacing);
                widgetsRecycler.addItemDecoration(new WidgetSpacingDecoration(spacing));
            }

        }

    }

    /**
     * Wraps each already built widget view in a holder; binding does nothing because every widget
     * is its own view.
     */
    private class WidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<BaseWidget> widgets;

        WidgetAdapter() {
            // A copy, so later changes to displayedWidgets need a new adapter to show.
            this.widgets = new ArrayList<>(displayedWidgets);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each position has its own view type, so the view type is the widget index
            return new RecyclerView.ViewHolder(widgets.get(viewType)){};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return widgets.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    private class WidgetSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            WidgetType widgetType = widgetAdapter.widgets.get(position).getWidgetModel().getType();
            // Featured widgets fill both columns, every other type one column.
            return widgetType.equals(WidgetType.FEATURED) ? 2 : 1;
        }
    }

    public class WidgetSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public WidgetSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Half the spacing on each side adds up to the full spacing between two neighbouring
            // widgets; the bottom gets the full spacing.
            outRect.right = spacing / 2;
            outRect.left = spacing / 2;
            outRect.bottom = spacing;
        }
    }

    @Override
    public void onWidgetPressed(BaseWidget widget, Object additionalData) {
        // Dispatches on the widget's class. Collection widgets pass either an item or a String,
        // and image details and external link widgets pass an Integer position.
        if (widget instanceof FlightInfoWidget) {
            if (navigator != null) {
                navigator.onFlightInfoTapped();
            }
        } else if (widget instanceof ResumeWidget) {
            if (navigator != null) {
                navigator.onMediaSelected(((ResumeWidget) widget).getCurrentMedia());
            }
        } else if (widget instanceof CollectionWidget) {
            if (navigator != null && additionalData != null) {

                // The widget's text becomes the menu title before navigating.
                App.getAppState().setMenuTitle(widget.getWidgetModel().text);

                if (additionalData instanceof CollectionItem) {
                    navigator.onCollectionSelected((CollectionItem) additionalData);
                } else if (additionalData instanceof String) {
                    // A String payload opens the collection with no item.
                    navigator.onCollectionSelected(null);
                }
            }
        } else if (widget instanceof ImageDetailsWidget) {
            // Here additionalData is unboxed as an Integer position.
            navigator.onImageSelected(widget, (Integer) additionalData);
        } else if (widget instanceof ExternalLinkWidget) {
            navigator.onLinkSelected(widget, (Integer) additionalData);
        }
    }

    @Override
    public void onWidgetChecked(BaseWidget widget, boolean canBeShown) {
        if (shownWidgets != null) {
            Timber.d("##### Widget [%s] can be shown: %b", widget.getClass().getSimpleName(), canBeShown);

            // Phones append each checked widget to the holder in check order, except the flight
            // info widget, which is already in the layout.
            if (!DeviceUtils.isTablet(getContext()) && !(widget instanceof FlightInfoWidget)) {
                widgetsHolder.addView(widget);
            }

            if (DeviceUtils.isTablet(getContext()) && canBeShown){
                // On tablets only showable widgets go into displayedWidgets; the entry added is
                // currentWidget, the one whose check showNextWidget started.
                displayedWidgets.add(currentWidget);
            }
            // Avoids a duplicate entry if a widget reports more than once.
            if (!shownWidgets.contains(widget)) {
                shownWidgets.add(widget);
            }
            widget.setVisibility(canBeShown ? View.VISIBLE : View.GONE);
            showNextWidget();
        }
    }

    @Override
    public void onWidgetStateUpdated(BaseWidget widget, boolean canBeShown) {
        widget.setVisibility(canBeShown ? View.VISIBLE : View.GONE);
        // On tablets a state change reloads all widgets from the configuration and refreshes the
        // adapter.
        if (DeviceUtils.isTablet(getContext())){
            loadWidgets();
            widgetAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
        if (DeviceUtils.isTablet(getContext()) && gridLayoutManager != null){
            // Detaches the span lookup, which reads widgetAdapter, from the grid.
            gridLayoutManager.setSpanSizeLookup(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (widgetsHolder != null) {
            // Removes phone widgets and the spacer so a new view starts with an empty holder.
            widgetsHolder.removeAllViews();
        }

        if (shownWidgets != null) {
            for (BaseWidget widget : shownWidgets) {
                widget.onDestroyView();
                widget.setWidgetListener(null);
            }
        }

        // A widget whose check has not reported back is not in shownWidgets, so currentWidget is
        // torn down separately.
        if (currentWidget != null) {
            currentWidget.onDestroyView();
            currentWidget.setWidgetListener(null);
        }

        currentWidget = null;
        shownWidgets = null;
        flightInfoWidget = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null) {
            host.configureToolBar(TextStyle.LOGO_MENU, "", View.GONE);
        }
        // Recomputed on each resume because shouldShowFlightInfo reads the current app state.
        updateFlightInfo();
        if (shownWidgets != null) {
            for (BaseWidget widget : shownWidgets) {
                widget.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        if (shownWidgets != null) {
            for (BaseWidget widget : shownWidgets) {
                widget.onPause();
            }
        }
        // A widget still checking is not in shownWidgets, so currentWidget is paused as well.
        if (currentWidget != null) {
            currentWidget.onPause();
        }
        super.onPause();
    }

    public interface HomeNavigator extends CategoryListener {
        void onFlightInfoTapped();
        void onMediaSelected(Media resume);
        void onCollectionSelected(CollectionItem collectionItem);
        void onImageSelected(BaseWidget widget, int position);
        void onLinkSelected(BaseWidget widget, int position);
    }

}
