/*
 * Gives the control pager one ControlPanelFragment per page, with the page position passed as the
 * "index" argument. The page count comes from the object given to setPages, so it must be set
 * before the pager asks for its count.
 */
package app.remote;

import android.os.Bundle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import net.zalvelix.plus.ActivityLiveView_v3;

public class ControlPagerAdapter extends FragmentPagerAdapter {

    private DeviceCallback pages;

    public ControlPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pages.getLevel();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on each data change.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "CTRL " + position;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ActivityLiveView_v3.ControlPanelFragment();
        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPages(DeviceCallback pages) {
        this.pages = pages;
    }
}
