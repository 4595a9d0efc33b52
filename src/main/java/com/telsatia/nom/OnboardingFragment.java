/*
 * Pages through four onboarding slides in a ViewPager and keeps a row of four radio buttons and a
 * done button in step with the visible page. onCreateView builds four SlideFragment instances,
 * each inflating its own layout, and gives them to the pager through SlidePagerAdapter. Swipes
 * arrive through onPageSelected and radio taps through scrollPage(View); both end in
 * scrollPage(int). That method moves the pager, checks the matching radio button, and labels the
 * button skip on the first three pages and finish on the last.
 */
package com.telsatia.nom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Fragment that pages through the onboarding slides, with a radio button
 * per slide and a skip/finish button.
 */
public class OnboardingFragment extends Fragment
    implements ViewPager.OnPageChangeListener
{
    private SlidePagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    private View mFragmentRoot;
    /**
     * Each slide is created once per view in onCreateView, and SlidePagerAdapter.getItem returns
     * it by index.
     */
    private SlideFragment mFragmentSlide1;
    private SlideFragment mFragmentSlide2;
    private SlideFragment mFragmentSlide3;
    private SlideFragment mFragmentSlide4;

    /**
     * Radio buttons 1 to 4 stand for pages 0 to 3 in both scrollPage methods.
     */
    private RadioButton mRadioButton1;
    private RadioButton mRadioButton2;
    private RadioButton mRadioButton3;
    private RadioButton mRadioButton4;

    private Button mButtonDone;
    private RadioGroup mRadioGroup;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mFragmentRoot =
                inflater.inflate(R.layout.fragment_onboarding, container, false);

        mViewPager = (ViewPager) mFragmentRoot.findViewById(R.id.viewSlideContainer);
        mFragmentSlide1 = SlideFragment.newInstance(R.layout.fragment_onboarding_slide1);
        mFragmentSlide2 = SlideFragment.newInstance(R.layout.fragment_onboarding_slide2);
        mFragmentSlide3 = SlideFragment.newInstance(R.layout.fragment_onboarding_slide3);
        mFragmentSlide4 = SlideFragment.newInstance(R.layout.fragment_onboarding_slide4);

        mButtonDone = (Button) mFragmentRoot.findViewById(R.id.buttonDone);

        mRadioGroup = (RadioGroup) mFragmentRoot.findViewById(R.id.radioGroup);
        mRadioButton1 = (RadioButton) mFragmentRoot.findViewById(R.id.radioButton1);
        mRadioButton2 = (RadioButton) mFragmentRoot.findViewById(R.id.radioButton2);
        mRadioButton3 = (RadioButton) mFragmentRoot.findViewById(R.id.radioButton3);
        mRadioButton4 = (RadioButton) mFragmentRoot.findViewById(R.id.radioButton4);

        // The slide fragments are created before the adapter so getItem can return them; getItem
        // returns null outside positions 0 to 3. The slides are this fragment's children, so they
        // are restored with it and the pager finds them again.
        mPagerAdapter = new SlidePagerAdapter(getChildFragmentManager());

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        return mFragmentRoot;
    }

    /**
     * Maps a tapped radio button to its page index and ignores any other view.
     */
    public void scrollPage(View b)
    {
        if (b == mRadioButton1)
            scrollPage(0);
        else if (b == mRadioButton2)
            scrollPage(1);
        else if (b == mRadioButton3)
            scrollPage(2);
        else if (b == mRadioButton4)
            scrollPage(3);
    }

    /**
     * Every page change goes through this method. Pages 0 to 2 give the button the skip label and
     * page 3 the finish label. An index outside 0 to 3 leaves slide null, so nothing changes.
     */
    public void scrollPage(int page)
    {
        Fragment slide = null;
        RadioButton radioButton = null;
        int buttonLabelStringId = 0;

        switch (page) {
            case 0:
                slide = mFragmentSlide1;
                radioButton = mRadioButton1;
                buttonLabelStringId = R.string.onboarding_skip;
                break;

            case 1:
                slide = mFragmentSlide2;
                radioButton = mRadioButton2;
                buttonLabelStringId = R.string.onboarding_skip;
                break;

            case 2:
                slide = mFragmentSlide3;
                radioButton = mRadioButton3;
                buttonLabelStringId = R.string.onboarding_skip;
                break;

            case 3:
                slide = mFragmentSlide4;
                radioButton = mRadioButton4;
                buttonLabelStringId = R.string.onboarding_finish;
                break;
        }

        if (slide != null) {
            mViewPager.setCurrentItem(page, true);
            if (buttonLabelStringId > 0) {
                mButtonDone.setText(buttonLabelStringId);
            }
            // The button is checked only when it is unchecked, so a button that is already
            // selected, for example the one just tapped, is not set again.
            if (radioButton != null && !radioButton.isChecked()) {
                radioButton.setChecked(true);
            }
        }
    }



    /**
     * The class is public and static so the framework can recreate it through its no-argument
     * constructor. The layout comes from the arguments, which are kept across recreation.
     */
    public static class SlideFragment extends Fragment {
        /**
         * The fragment argument holding the layout resource to inflate.
         */
        private static final String ARG_LAYOUT = "layout";

        /**
         * Returns a new instance of this fragment for the given layout
         * resource.
         */
        static SlideFragment newInstance(int layout) {
            SlideFragment fragment = new SlideFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT, layout);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Needs the arguments set by newInstance; a SlideFragment created any other way has
            // none.
            Bundle args = getArguments();
            int layout = args.getInt(ARG_LAYOUT);

            View rootView =
                inflater.inflate(layout, container, false);

            return rootView;
        }

    }

    /**
     * FragmentPagerAdapter keeps the pages it creates in the child fragment manager and only calls
     * getItem for a position that has no fragment there yet.
     */
    public class SlidePagerAdapter extends FragmentPagerAdapter {

        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment f = null;

            switch (position) {
                case 0:
                    f = mFragmentSlide1;
                    break;

                case 1:
                    f = mFragmentSlide2;
                    break;

                case 2:
                    f = mFragmentSlide3;
                    break;

                case 3:
                    f = mFragmentSlide4;
                    break;

                default:
                    break;
            }
            return f;
        }

        /**
         * This count must stay equal to the number of cases in getItem, scrollPage and
         * getPageTitle.
         */
        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String title = null;

            // The titles are fixed English strings; positions outside 0 to 3 get null.
            switch (position) {
                case 0:
                    title = "LoveFood";
                    break;

                case 1:
                    title = "Nomcast";
                    break;

                case 2:
                    title = "Interact";
                    break;

                case 3:
                    title = "Channels";
                    break;

                default:
                    break;
            }

            return title;
        }
    }

    /**
     * Required by the listener interface; nothing is done while a page scrolls.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the radio buttons and the button label in step after a swipe; setCurrentItem in
        // scrollPage then targets the page that is already shown.
        scrollPage(position);
    }

    /**
     * Required by the listener interface; scroll state changes are ignored.
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
