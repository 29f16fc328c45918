/*
 * Shows a six-page, full-screen introduction in a ViewPager and closes when the done button on the
 * last page is pressed. onCreate inflates every page up front, fills the formatted text on the
 * second and third pages, and hands the list to IntroPagerAdapter, which attaches and detaches
 * those same view objects as the pager asks. A page-change listener swaps the background of a
 * single dots image to mark the current page.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.Melberel.EnMesh.R;

import app.common.AppConfig;
import app.common.LocalizedActivity;

import java.util.ArrayList;
import java.util.List;

public class Activity_introduction_pager extends LocalizedActivity {
    private static final boolean DEBUG = AppConfig.isDebug;
    /**
     * A single image whose background drawable is swapped to show which of the six pages is
     * current.
     */
    ImageView dotsIndicator;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window changes come before setContentView, since Android requires
        // requestWindowFeature to be called before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // set not to show a title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_introduction_pager);

        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater = LayoutInflater.from(this);
        // Pages are inflated without a parent so IntroPagerAdapter can add them to the pager
        // container later; all six stay alive for the whole activity.
        final View page1 = layoutInflater.inflate(R.layout.activity_introduction_1, null);
        final View page2 = layoutInflater.inflate(R.layout.activity_introduction_2, null);
        final View page3 = layoutInflater.inflate(R.layout.activity_introduction_3, null);
        final View page4 = layoutInflater.inflate(R.layout.activity_introduction_4, null);
        final View page5 = layoutInflater.inflate(R.layout.activity_introduction_5, null);
        final View page6 = layoutInflater.inflate(R.layout.activity_introduction_6, null);

        dotsIndicator = (ImageView) findViewById(R.id.radio);
        // Set here for page 0, matching setCurrentItem(0) below; onPageSelected keeps the image in
        // step afterwards.
        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_1);

        // List order is page order: the indexes 1, 2 and 5 used below pick the second, third and
        // sixth layouts.
        pageViews = new ArrayList<View>();
        pageViews.add(page1);
        pageViews.add(page2);
        pageViews.add(page3);
        pageViews.add(page4);
        pageViews.add(page5);
        pageViews.add(page6);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // On the second page, message1 and the note are HTML strings rendered with Html.fromHtml,
        // while message2 is a format string whose placeholder gets the app_name_login text.
        View view = pageViews.get(1);
        TextView messageview = (TextView) view.findViewById(R.id.message1);
        messageview.setText(Html.fromHtml(getResources().getString(R.string.login_introduction_2_message1)));

        TextView messageview2 = (TextView) view.findViewById(R.id.message2);
        String str = getResources().getString(R.string.app_name_login);
        messageview2.setText(String.format(getResources().getString(R.string.login_introduction_2_message2), str));
        messageview2 = (TextView) view.findViewById(R.id.message_note);
        messageview2.setText(Html.fromHtml(getResources().getString(R.string.login_introduction_2_note)));


        // The third page reuses the same app_name_login text as the single argument of both
        // sub-message format strings.
        View view3 = (View) pageViews.get(2);
        TextView subMessageview1 = (TextView) view3.findViewById(R.id.message1_view3);
        subMessageview1.setText(String.format(getResources().getString(R.string.login_introduction_3_sumessage_1), str));
        TextView subMessageview2 = (TextView) view3.findViewById(R.id.message2_view3);
        subMessageview2.setText(String.format(getResources().getString(R.string.login_introduction_3_sumessage_2), str));

        // Index 5 is the last page; its done button only finishes the activity, returning to
        // whatever started it.
        View view5 = pageViews.get(5);

        ImageButton doneButton;
        doneButton = (ImageButton) view5.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Positions 0 to 5 each select the matching dots drawable; any other position leaves
            // the image unchanged.
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_1);
                        break;
                    case 1:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_2);
                        break;
                    case 2:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_3);
                        break;
                    case 3:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_4);
                        break;
                    case 4:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_5);
                        break;
                    case 5:
                        dotsIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_6);
                        break;
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * IntroPagerAdapter stores this same list reference, so the pager's pages are exactly these
     * six views.
     */
    List<View> pageViews;
    private ViewPager viewPager;
    /**
     * Serves prebuilt views instead of inflating on demand: each page object handed to the pager
     * is the View itself, so isViewFromObject is an identity test and the page count is the list
     * size.
     */
    public class IntroPagerAdapter extends PagerAdapter {

        public IntroPagerAdapter(List<View> pageViews) {
            pages = pageViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view must leave the container here, since Android refuses to add a view that
            // still has a parent when instantiateItem later re-adds the same page.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = pages.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        private List<View> pages;
    }
}
