/*
 * The opening pages of the setup wizard, shown in a ViewPager. sixStepFlow, read from the
 * logged-in state, decides between a single alternate first page with a six-dot indicator and the
 * three-page introduction. The layout and buttons of the third page depend on
 * NetworkHelper.defaultFlag: either one next button, or a blue and an orange button that choose
 * between the step-4 screen and the QR-code screen and set the splash flag. Back, from the
 * hardware key or from the page's own button, returns to login or home, and a page change swaps
 * the indicator image.
 */
package com.MelbeRel.EnMesh;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Melberel.EnMesh.R;
import app.common.AppConfig;
import app.common.AppState;
import app.common.LocalizedActivity;
import app.common.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class Activity_Walkthrough_step_1_pager extends LocalizedActivity {

	private final static boolean debugLogging = AppConfig.isDebug;
	
	@Override
	public void onBackPressed() {
		// The default handling finishes this activity first, and then login or home starts in a
		// new, cleared task depending on the flow.
		super.onBackPressed();
		if(!sixStepFlow){
			Intent it = new Intent(Activity_Walkthrough_step_1_pager.this, Activity_Login.class);

			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(it);
			overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
		}else{
			Intent it = new Intent(this, HomeActivity.class);

			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(it);
			overridePendingTransition(R.anim.flip_in,R.anim.flip_out);

		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		         WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		setContentView(R.layout.activity_walkthrough_step_1_pagers);
		
		// This must be read before the pages are built, because both the page list and the first
		// page's content depend on it.
		sixStepFlow = AppState.getLoggedIn();
		
		LayoutInflater inflater = getLayoutInflater();
		inflater = LayoutInflater.from(this);
		View view1 = inflater.inflate(R.layout.activity_walkthrough_step_1, null);
		View view2 = inflater.inflate(R.layout.activity_walkthrough_step_2, null);
		View view3 = inflater.inflate(R.layout.activity_walkthrough_step_3, null);
		
		// With NetworkHelper.defaultFlag set, the third page uses the Wi-Fi layout, which has blue
		// and orange buttons instead of a single next button.
		if (NetworkHelper.defaultFlag) {
			view3 = inflater.inflate(R.layout.activity_walkthrough_step_3_wifi, null);
		}
		
		// The indicator sits in the activity layout, outside the pages, so it is found on the
		// activity itself.
		pageIndicator = (ImageView)findViewById(R.id.radio);
		
		pageViews = new ArrayList<View>();
		// The six-step flow holds only the first page, so the pager has nothing to swipe to.
		if(sixStepFlow){
			pageViews.add(view1);
		} else {
			pageViews.add(view1);
			pageViews.add(view2);
			pageViews.add(view3);
		}	
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PageListAdapter(pageViews));
		viewPager.setCurrentItem(0);
		
		// The first page is view1 in both flows, so its back button and image layouts are always
		// looked up there.
		View firstView = pageViews.get(0);
		
		LinearLayout imageLayout = (LinearLayout)firstView.findViewById(R.id.img_layout_1);
		LinearLayout imageLayoutOther = (LinearLayout)firstView.findViewById(R.id.img_layout_1_other);
		
		TextView message = (TextView)firstView.findViewById(R.id.message_2);
		
		Button btn_back = (Button)firstView.findViewById(R.id.btn_back);
		
		// It has the same targets as onBackPressed, and CLEAR_TASK drops this activity together
		// with the rest of the task.
		btn_back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(!sixStepFlow){
					Intent it = new Intent(Activity_Walkthrough_step_1_pager.this, Activity_Login.class);

					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(it);
					overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
				}else{
					Intent it = new Intent(Activity_Walkthrough_step_1_pager.this, HomeActivity.class);

					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(it);
					overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
				}
			}
		});
		
		if (sixStepFlow) {
			// INVISIBLE keeps the space of the hidden layout, so the page does not shift when the
			// other image layout is shown.
			imageLayout.setVisibility(View.INVISIBLE);
			imageLayoutOther.setVisibility(View.VISIBLE);
			pageIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_1);
			message.setText(this.getResources().getString(R.string.wizard_step1_message_other));
			LinearLayout nextLayout = (LinearLayout)firstView.findViewById(R.id.next_layout);
			nextLayout.setVisibility(View.VISIBLE);
			nextLayout.setOnClickListener(new LinearLayout.OnClickListener() {
				public void onClick(View v) {
					Intent it = new Intent(Activity_Walkthrough_step_1_pager.this, Activity_Walkthrough_step_4_new.class);
					// Step 4 opens in a cleared task, so back from there cannot return to this
					// pager.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(it);
					overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
				}
			});
		} else {
			if (NetworkHelper.defaultFlag) {
				// Index 2 is valid here because, outside the six-step flow, the list holds exactly
				// three pages.
				View thirdView = pageViews.get(2);
				
				TextView blueBtn = (TextView)thirdView.findViewById(R.id.btn_blue);
				blueBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent it = new Intent(Activity_Walkthrough_step_1_pager.this, Activity_Walkthrough_step_4_new.class);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(it);
						overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
						
						// Records that the blue path was chosen, and the orange path sets the same
						// flag to false.
						AppState.setShowSplash(true);					
					}
				});
				
				TextView orangeBtn = (TextView)thirdView.findViewById(R.id.btn_orange);
				
				orangeBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// No task flags are set here, so this pager stays on the back stack behind
						// the QR-code screen.
						Intent it = new Intent(Activity_Walkthrough_step_1_pager.this, Activity_Walkthrough_step_4_qrcode.class);
						startActivity(it);
						overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
						
						AppState.setShowSplash(false);
					}
				});
				
			} else {
				View thirdView = pageViews.get(2);
				
				TextView nextBtn = (TextView)thirdView.findViewById(R.id.btn_next);
				
				nextBtn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent(Activity_Walkthrough_step_1_pager.this, Activity_Walkthrough_step_4_new.class);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(it);
						overridePendingTransition(R.anim.flip_in,R.anim.flip_out);
					}
				});
				
				messageView = (TextView) thirdView.findViewById(R.id.message_2);
				// Html.fromHtml renders the markup inside the string resource as styled text.
				messageView.setText(Html.fromHtml(this.getResources().getString(R.string.wizard_step3_message)));
			}
		}
			
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Position 0 shows the six-dot or page-one image depending on the flow, and
				// positions 1 and 2 show the page-two and page-three images.
				switch(position) {
				case 0:
					if (sixStepFlow) {
						pageIndicator.setBackgroundResource(R.drawable.img_wizard_6dots_1);
					} else {
						pageIndicator.setBackgroundResource(R.drawable.img_wizard_page01);
					}
					break;
				case 1:
					pageIndicator.setBackgroundResource(R.drawable.img_wizard_page02);
					break;
				case 2:
					pageIndicator.setBackgroundResource(R.drawable.img_wizard_page03);
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
	}	
		
	
	
	/**
	 * Serves views that were already inflated instead of creating them; instantiateItem returns
	 * the view itself as the page key, which lets isViewFromObject compare by identity.
	 */
	public class PageListAdapter extends PagerAdapter {              
		private List<View> views;  

		public PageListAdapter(List<View> views) {  
		     super();  
		     this.views = views;  
		}
	
		public void destroyItem(ViewGroup container, int position, Object object) { 
            // Only detaches the view, which stays in the list, so the same instance is added back
            // when the page returns.
            container.removeView((View) object);
		}
	
		public Object instantiateItem(ViewGroup container, int position) {  
            container.addView(views.get(position));  
            return views.get(position); 
        }  
	
		public int getCount() { 
	
			return views.size();  
		}  

		@Override  
		public boolean isViewFromObject(View arg0, Object arg1) { 

			return arg0 == arg1;
		}  
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private Boolean autoConnect = true;
	
	// ViewPager variable instance
	private ViewPager viewPager;
	/**
	 * Set only in the three-page flow with the single next button.
	 */
	private TextView messageView;
	// PageIndicator variable instance
	ImageView pageIndicator;
	// Page View instance
	List<View> pageViews;
	/**
	 * Mirrors the logged-in state read in onCreate, and is used by the back handling and the
	 * page-change listener.
	 */
	Boolean sixStepFlow = false;
}
