/*
 * Base for home-screen widget views bound to a HomeWidget model. Each constructor calls the
 * abstract setupLayout. The model-taking constructor sets the model first so setupLayout can read
 * it, while the others leave it null until setWidgetModel. Subclasses report presses, checked
 * changes and readiness to a single WidgetListener through the protected helpers, and a click on
 * the widget itself becomes a pressed event while it is attached.
 */
package com.zenritec.rave.ife.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenritec.rave.ife.model.HomeWidget;

public abstract class BaseWidget extends RelativeLayout {

    protected HomeWidget mWidgetModel;

    protected WidgetListener mBaseListener;

    public BaseWidget(Context context) {
        super(context);
        setupLayout(context);
    }

    public BaseWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout(context);
    }

    public BaseWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout(context);
    }
    @TargetApi(21)
    public BaseWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout(context);
    }

    public BaseWidget(Context context, HomeWidget widgetModel) {
        super(context);
        this.mWidgetModel = widgetModel;
        setupLayout(context);
    }
    /**
     * Runs from the constructor, before any subclass field initialisers.
     */
    protected abstract void setupLayout(Context context);
    public abstract void startWidgetCheckAndInit();


    /**
     * Empty lifecycle hooks for subclasses to override.
     */
    public void onDestroyView() { }
    public void onPause() { }
    public void onResume() { }


    public void setWidgetListener(WidgetListener mBaseListener) {
        this.mBaseListener = mBaseListener;
    }

    public void setWidgetModel(HomeWidget widgetModel) {
        this.mWidgetModel = widgetModel;
    }

    public HomeWidget getWidgetModel() {
        return mWidgetModel;
    }

    /**
     * Always passes null as the data argument; every helper does nothing while no listener is set.
     */
    protected void dispatchPressedEvent(){
        if(mBaseListener != null){
            mBaseListener.onWidgetPressed(this, null);
        }
    }

    /**
     * Only notifies the listener; no checked state is stored here.
     */
    protected void setChecked(boolean checked) {
        if(mBaseListener != null){
            mBaseListener.onWidgetChecked(this, checked);
        }
    }

    protected void updateState(boolean ready) {
        if(mBaseListener != null){
            mBaseListener.onWidgetStateUpdated(this, ready);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set on attach and cleared on detach, so the view holds no click listener while detached.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchPressedEvent();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        setOnClickListener(null);
    }

    public interface WidgetListener{
        void onWidgetPressed(BaseWidget widget, Object data);
        void onWidgetChecked(BaseWidget widget, boolean checked);
        void onWidgetStateUpdated(BaseWidget baseWidget, boolean ready);
    }
}
