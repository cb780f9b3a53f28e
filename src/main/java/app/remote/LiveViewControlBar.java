/*
 * Runs the six-tab control bar of the live view (defense, switch, appliance, multimedia, health,
 * scene), binding its views from a given layout. The constructor picks each tab's icon-font label
 * from the activity's current view mode and attaches a ControlPagerAdapter to the activity's
 * control pager. It also sets that pager's initial cell count. Each tab's click handler unmarks
 * the old tab, switches the activity's display mode and marks the new tab. It then resets cell
 * count and selection and rebuilds both the control pager and the activity's live-view pager at
 * page 0. All mode, cell-count, selection and pager state lives in the activity, so this class
 * holds only views and the adapter.
 */
package app.remote;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

public class LiveViewControlBar {
    /**
     * Mode numbers compared with getViewMode and passed to setDisplayMode. The constructor uses
     * the literals 0 to 5 for the same modes.
     */
    private static final int DEFENSE = 0;
    private static final int SWITCH = 1;
    private static final int APPLIANCE = 2;
    private static final int MULTIMEDIA = 3;
    private static final int HEALTH = 4;
    private static final int SCENE = 5;
    /**
     * Menu state passed to setMenuState after every mode change.
     */
    private static final int SHOW_STATE = 1;

    /**
     * Activity that owns the view mode, cell count, selected index and both pagers; every listener
     * reads and writes it.
     */
    private ActivityLiveView_v3 liveView;
    private Context context;
    /**
     * May be null: each tab click then does nothing (scene still reloads items), and the
     * constructor leaves the defense label text unset.
     */
    private DeviceSession device;
    private LinearLayout defenseLayout;
	private TextView defenseLabel, defenseDescLabel;
	private LinearLayout multimediaLayout;
	private TextView multimediaLabel, multimediaDescLabel;
	private LinearLayout healthLayout;
	private TextView healthLabel, healthDescLabel;
	private LinearLayout sceneLayout;
	private TextView sceneLabel, sceneDescLabel;
	private LinearLayout switchLayout;
	private TextView switchLabel, switchDescLabel;
	private LinearLayout applianceLayout;
    private TextView applianceLabel, applianceDescLabel;

    /**
     * Built once in the constructor and reattached to the control pager on every mode change.
     */
    private ControlPagerAdapter pagerAdapter;
    private View controlBar;

    /**
     * The host is used only for its fragment manager. The view must contain every id read by
     * bindViews and the ctrl_pager pager.
     */
    public LiveViewControlBar(Context context, ActivityLiveView_v3 liveView, LiveViewHost host, DeviceSession device, View view) {
        this.device = device;
        this.liveView = liveView;
        this.context = context;

        controlBar = view;
        // Must run first, since every following line dereferences the bound labels and layouts.
        bindViews(view);
        defenseLabel.setTypeface(ActivityMain.typeface);
        // With no device, the defense label keeps whatever text the layout gave it.
        if (device != null) {
            // Four defense glyphs: selected or not, crossed with whether brightness or contrast
            // equals 1. Example: mode 0, brightness 0, contrast 1 gives defense_selected; mode 2
            // with both 0 gives non_defense.
            if (liveView.getViewMode() == 0 && (device.brightness == 1 || device.contrast == 1)) {
                defenseLabel.setText(context.getString(R.string.ifont_lv_defense_selected));
            } else if (liveView.getViewMode() == 0) {
                defenseLabel.setText(context.getString(R.string.ifont_lv_non_defense_selected));
            } else if (device.brightness == 1 || device.contrast == 1) {
                defenseLabel.setText(context.getString(R.string.ifont_lv_defense));
            } else {
                defenseLabel.setText(context.getString(R.string.ifont_lv_non_defense));
            }
        }

        multimediaLabel.setTypeface(ActivityMain.typeface);
        // Each remaining tab shows its selected glyph only when the view mode matches its own
        // number (3 multimedia, 4 health, 5 scene, 1 switch, 2 appliance).
        if (liveView.getViewMode() == 3) {
            multimediaLabel.setText(context.getString(R.string.ifont_lv_multimedia_selected));
        } else {
            multimediaLabel.setText(context.getString(R.string.ifont_lv_multimedia));
        }

        healthLabel.setTypeface(ActivityMain.typeface);
        if (liveView.getViewMode() == 4) {
            healthLabel.setText(context.getString(R.string.ifont_lv_health_selected));
        } else {
            healthLabel.setText(context.getString(R.string.ifont_lv_health));
        }

        // Health and appliance are forced visible whatever the layout says.
        healthLayout.setVisibility(View.VISIBLE);
        sceneLayout.setClickable(true);

        sceneLabel.setTypeface(ActivityMain.typeface);
        if (liveView.getViewMode() == 5) {
            sceneLabel.setText(context.getString(R.string.ifont_lv_scene_selected));
        } else {
            sceneLabel.setText(context.getString(R.string.ifont_lv_scene));
        }

        switchLayout.setClickable(true);

        switchLabel.setTypeface(ActivityMain.typeface);
        if (liveView.getViewMode() == 1) {
            switchLabel.setText(context.getString(R.string.ifont_lv_switch_selected));
        } else {
            switchLabel.setText(context.getString(R.string.ifont_lv_switch));
        }

        applianceLayout.setClickable(true);

        applianceLabel.setTypeface(ActivityMain.typeface);
        if (liveView.getViewMode() == 2) {
            applianceLabel.setText(context.getString(R.string.ifont_lv_appliance_selected));
        } else {
            applianceLabel.setText(context.getString(R.string.ifont_lv_appliance));
        }

        applianceLayout.setVisibility(View.VISIBLE);

        // The listeners are field initializers, so they already exist here even though they are
        // declared below the constructor.
        multimediaLayout.setOnClickListener(multimediaListener);
        healthLayout.setOnClickListener(healthListener);
        defenseLayout.setOnClickListener(defenseListener);
        sceneLayout.setOnClickListener(sceneListener);
        applianceLayout.setOnClickListener(applianceListener);
        switchLayout.setOnClickListener(switchListener);

        // The pager is stored in the activity, where the listeners later read it back through
        // getViewPager.
        liveView.setViewPager((ViewPager) view.findViewById(R.id.ctrl_pager));
        pagerAdapter = new ControlPagerAdapter(host.getFragmentManager());
        // The adapter takes its page data from the activity, so later cell-count changes on the
        // activity reach it through notifyDataSetChanged.
        pagerAdapter.setPages(liveView);

        // Initial cells per page by mode: 0 and 1 use 4, 2 and 5 use 3, 4 uses 2, 3 uses 1, and
        // any other mode uses 0. This must be set before notifyDataSetChanged so the pages are built with
        // the right count.
        if (liveView.getViewMode() == 0) {
            liveView.setCellCount(4);
        } else if (liveView.getViewMode() == 5) {
            liveView.setCellCount(3);
        } else if (liveView.getViewMode() == 3) {
            liveView.setCellCount(1);
        } else if (liveView.getViewMode() == 2) {
            liveView.setCellCount(3);
        } else if (liveView.getViewMode() == 1) {
            liveView.setCellCount(4);
        } else if (liveView.getViewMode() == 4) {
            liveView.setCellCount(2);
        } else {
            liveView.setCellCount(0);
        }
        pagerAdapter.notifyDataSetChanged();
        liveView.getViewPager().setAdapter(pagerAdapter);
        // Starts on the first page whatever mode is shown.
        liveView.getViewPager().setCurrentItem(0);
    }

    /**
     * Switches to multimedia with one cell per page. The steps below are shared by all six
     * handlers, and only the mode, the cell count and an optional scan-scroll call differ.
     */
    private OnClickListener multimediaListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device == null) return;
            // Tapping the tab already shown does nothing, so its selection and pages are kept.
            if (liveView.getViewMode() == MULTIMEDIA) return;

            // The label is unmarked using the old mode before setDisplayMode changes it. The mode
            // is then read back to mark the new tab.
            updateLabel(liveView.getViewMode(), false);
            liveView.setDisplayMode(MULTIMEDIA);
            updateLabel(liveView.getViewMode(), true);
            //reset layout
            liveView.setCellCount(1);
            // -1 clears any selected cell, since indexes from the old mode's pages no longer
            // apply.
            liveView.setSelectedIndex(-1);
            pagerAdapter.notifyDataSetChanged();
            // Setting the adapter again makes the pager drop its current pages and build new ones
            // for the new cell count, then show page 0.
            if (liveView.getViewPager() != null) {
                liveView.getViewPager().setAdapter(pagerAdapter);
                liveView.getViewPager().setCurrentItem(0);
            }

            // The activity's live-view pager is rebuilt the same way. Unlike the control pager it
            // is not null-checked, so it must already exist by the first click.
            liveView.setMenuState(SHOW_STATE);
            liveView.getPagerAdapter().notifyDataSetChanged();
            liveView.getLiveViewPager().setAdapter(liveView.getPagerAdapter());
            liveView.getLiveViewPager().setCurrentItem(0);
        }
    };

    /**
     * Switches to health with two cells per page.
     */
    private OnClickListener healthListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device == null) return;
            if (liveView.getViewMode() == HEALTH) return;
            updateLabel(liveView.getViewMode(), false);
            liveView.setDisplayMode(HEALTH);
            updateLabel(liveView.getViewMode(), true);
            //reset layout
            liveView.setCellCount(2);
            liveView.setSelectedIndex(-1);
            pagerAdapter.notifyDataSetChanged();
            if (liveView.getViewPager() != null) {
                liveView.getViewPager().setAdapter(pagerAdapter);
                liveView.getViewPager().setCurrentItem(0);
            }

            liveView.setMenuState(SHOW_STATE);
            liveView.getPagerAdapter().notifyDataSetChanged();
            liveView.getLiveViewPager().setAdapter(liveView.getPagerAdapter());
            liveView.getLiveViewPager().setCurrentItem(0);
            // Only the health and appliance handlers turn on scan scrolling, and no handler shown
            // turns it off.
            liveView.getLiveViewPager().setScanScroll(true);
        }
    };

    /**
     * Switches to defense with four cells per page, the same count the constructor uses for mode
     * 0.
     */
    private OnClickListener defenseListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device == null) return;
            if (liveView.getViewMode() == DEFENSE) return;
            updateLabel(liveView.getViewMode(), false);
            liveView.setDisplayMode(DEFENSE);
            updateLabel(liveView.getViewMode(), true);
            //reset layout
            liveView.setCellCount(4);
            liveView.setSelectedIndex(-1);
            pagerAdapter.notifyDataSetChanged();
            if (liveView.getViewPager() != null) {
                liveView.getViewPager().setAdapter(pagerAdapter);
                liveView.getViewPager().setCurrentItem(0);
            }

            liveView.setMenuState(SHOW_STATE);
            liveView.getPagerAdapter().notifyDataSetChanged();
            liveView.getLiveViewPager().setAdapter(liveView.getPagerAdapter());
            liveView.getLiveViewPager().setCurrentItem(0);
        }
    };

    /**
     * Switches to scene with three cells per page.
     */
    private OnClickListener sceneListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Runs before both guards, so every scene tap reloads items, even with no device or
            // when scene is already shown.
            liveView.reloadItems();
            if (device == null) return;
            if (liveView.getViewMode() == SCENE) return;
            updateLabel(liveView.getViewMode(), false);
            liveView.setDisplayMode(SCENE);
            updateLabel(liveView.getViewMode(), true);
            //reset layout
            liveView.setCellCount(3);
            liveView.setSelectedIndex(-1);
            pagerAdapter.notifyDataSetChanged();
            if (liveView.getViewPager() != null) {
                liveView.getViewPager().setAdapter(pagerAdapter);
                liveView.getViewPager().setCurrentItem(0);
            }

            liveView.setMenuState(SHOW_STATE);
            liveView.getPagerAdapter().notifyDataSetChanged();
            liveView.getLiveViewPager().setAdapter(liveView.getPagerAdapter());
            liveView.getLiveViewPager().setCurrentItem(0);
        }
    };

    /**
     * Switches to appliance with three cells per page, like scene.
     */
    private OnClickListener applianceListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device == null) return;
            if (liveView.getViewMode() == APPLIANCE) return;
            updateLabel(liveView.getViewMode(), false);
            liveView.setDisplayMode(APPLIANCE);
            updateLabel(liveView.getViewMode(), true);
            //reset layout
            liveView.setCellCount(3);
            liveView.setSelectedIndex(-1);
            pagerAdapter.notifyDataSetChanged();
            if (liveView.getViewPager() != null) {
                liveView.getViewPager().setAdapter(pagerAdapter);
                liveView.getViewPager().setCurrentItem(0);
            }

            liveView.setMenuState(SHOW_STATE);
            liveView.getPagerAdapter().notifyDataSetChanged();
            liveView.getLiveViewPager().setAdapter(liveView.getPagerAdapter());
            liveView.getLiveViewPager().setCurrentItem(0);
            liveView.getLiveViewPager().setScanScroll(true);
        }
    };

    /**
     * Switches to switch mode with four cells per page, like defense.
     */
    private OnClickListener switchListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device == null) return;
            if (liveView.getViewMode() == SWITCH) return;
            updateLabel(liveView.getViewMode(), false);
            liveView.setDisplayMode(SWITCH);
            updateLabel(liveView.getViewMode(), true);
            //reset layout
            liveView.setCellCount(4);
            liveView.setSelectedIndex(-1);
            pagerAdapter.notifyDataSetChanged();
            if (liveView.getViewPager() != null) {
                liveView.getViewPager().setAdapter(pagerAdapter);
                liveView.getViewPager().setCurrentItem(0);
            }

            liveView.setMenuState(SHOW_STATE);
            liveView.getPagerAdapter().notifyDataSetChanged();
            liveView.getLiveViewPager().setAdapter(liveView.getPagerAdapter());
            liveView.getLiveViewPager().setCurrentItem(0);
        }
    };

    /**
     * Sets the label of the tab for mode to its selected glyph when isPressed is true, and to its
     * plain glyph otherwise. A mode outside 0 to 5 changes nothing.
     */
    private void updateLabel(int mode, boolean isPressed) {
        switch (mode) {
            case DEFENSE:
                // Defense needs the device to choose its glyph, so with no device the label is
                // left as it is.
                if (device == null) return;
                if (isPressed == true) {
                    // Example: pressed with brightness 1 and contrast 0 gives defense_selected;
                    // unpressed with both 0 gives non_defense.
                    if (device.brightness == 1 || device.contrast == 1) {
                        defenseLabel.setText(context.getString(R.string.ifont_lv_defense_selected));
                    } else {
                        defenseLabel.setText(context.getString(R.string.ifont_lv_non_defense_selected));
                    }
                } else {
                    if (device.brightness == 1 || device.contrast == 1) {
                        defenseLabel.setText(context.getString(R.string.ifont_lv_defense));
                    } else {
                        defenseLabel.setText(context.getString(R.string.ifont_lv_non_defense));
                    }
                }
                break;

            // The other five tabs have one glyph pair each and do not depend on the device.
            case SCENE:
                if (isPressed == true) {
                    sceneLabel.setText(context.getString(R.string.ifont_lv_scene_selected));
                } else {
                    sceneLabel.setText(context.getString(R.string.ifont_lv_scene));
                }
                break;

            case APPLIANCE:
                if (isPressed == true) {
                    applianceLabel.setText(context.getString(R.string.ifont_lv_appliance_selected));
                } else {
                    applianceLabel.setText(context.getString(R.string.ifont_lv_appliance));
                }
                break;

            case SWITCH:
                if (isPressed == true) {
                    switchLabel.setText(context.getString(R.string.ifont_lv_switch_selected));
                } else {
                    switchLabel.setText(context.getString(R.string.ifont_lv_switch));
                }
                break;

            case MULTIMEDIA:
                if (isPressed == true) {
                    multimediaLabel.setText(context.getString(R.string.ifont_lv_multimedia_selected));
                } else {
                    multimediaLabel.setText(context.getString(R.string.ifont_lv_multimedia));
                }
                break;

            case HEALTH:
                if (isPressed == true) {
                    healthLabel.setText(context.getString(R.string.ifont_lv_health_selected));
                } else {
                    healthLabel.setText(context.getString(R.string.ifont_lv_health));
                }
                break;

            default:
                break;
        }
    }

    /**
     * findViewById returns null for a missing id, so a layout without these views fails at the
     * constructor's first setTypeface.
     */
    private void bindViews(View view) {
        defenseLayout = (LinearLayout) view.findViewById(R.id.ll_lv_defense);
        defenseLabel = (TextView) view.findViewById(R.id.tv_lv_defense);
        defenseDescLabel = (TextView) view.findViewById(R.id.tv_lv_defense_txt);
        multimediaLayout = (LinearLayout) view.findViewById(R.id.ll_lv_multimedia);
        multimediaLabel = (TextView) view.findViewById(R.id.tv_lv_multimedia);
        multimediaDescLabel = (TextView) view.findViewById(R.id.tv_lv_multimedia_txt);
        healthLayout = (LinearLayout) view.findViewById(R.id.ll_lv_health);
        healthLabel = (TextView) view.findViewById(R.id.tv_lv_health);
        healthDescLabel = (TextView) view.findViewById(R.id.tv_lv_health_txt);
        sceneLayout = (LinearLayout) view.findViewById(R.id.ll_lv_scene);
        sceneLabel = (TextView) view.findViewById(R.id.tv_lv_scene);
        sceneDescLabel = (TextView) view.findViewById(R.id.tv_lv_scene_txt);
        switchLayout = (LinearLayout) view.findViewById(R.id.ll_lv_switch);
        switchLabel = (TextView) view.findViewById(R.id.tv_lv_switch);
        switchDescLabel = (TextView) view.findViewById(R.id.tv_lv_switch_txt);
        applianceLayout = (LinearLayout) view.findViewById(R.id.ll_lv_appliance);
        applianceLabel = (TextView) view.findViewById(R.id.tv_lv_appliance);
        applianceDescLabel = (TextView) view.findViewById(R.id.tv_lv_appliance_txt);
    }

    /**
     * The bar's view, which the page hands to the activity.
     */
    public View getControlBar() {
        return controlBar;
    }

    /**
     * Returns the same TextView this bar rewrites, so text a caller sets is replaced at the next
     * defense label update.
     */
    public TextView getDefenseLabel() {
        return defenseLabel;
    }
}
