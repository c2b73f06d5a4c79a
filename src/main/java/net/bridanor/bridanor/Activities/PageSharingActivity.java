/*
 * Shows and edits how one page, picked by the pageId intent extra, is shared: an on/off switch, a
 * choice between two audiences, a share link built from an alias and a code, and actions to copy
 * the link, reset the code and edit the alias. onResume calls loadPageInfo, which paints cached
 * details at once and then asks the pageInfo API; PageInfoCallback stores the reply in the cache,
 * feeds applyPageInfo and repaints through refreshViews. The fields alias, code and sharable hold
 * the page state that refreshViews and updateLinkText draw from. Switch and audience changes go to
 * the pageShare API through sendShareValue, while a reset asks pageShare for a new code that
 * ShareCodeCallback writes back into the link.
 */
package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

import org.json.JSONObject;

import net.bridanor.bridanor.ui.BaseActivity;

public class PageSharingActivity extends BaseActivity {
	/**
	 * Read from the intent in onCreate and stays 0 when the extra is absent; it keys the cache
	 * entry and every API request.
	 */
	private int pageId = 0;
	/**
	 * Share code shown on screen and used as the last path segment of the link; it is replaced by
	 * pageInfo details or by a reset reply.
	 */
	private String code = "";
	private String alias = "";
	/**
	 * Sharing state from the page settings: below 0 means sharing off (switch unchecked, values
	 * dimmed), 0 highlights the mods option, and any other value highlights the everyone option.
	 */
	private int sharable = 0;
	
	/**
	 * Set around the programmatic setChecked call in refreshViews so the switch listener does not
	 * treat it as a user toggle and send a value to the server.
	 */
	private boolean ignoreSwitchChange = false;
	/**
	 * Looked up lazily on the first copy.
	 */
	private View shareUrlView = null;
	
	//UI related
	private RelativeLayout everyoneView;
	private RelativeLayout modsView;
	private Button backButton;
	private TextView headerTextView;
	private ProgressBar codeProgressBar;
	private RelativeLayout valuesView;
	private RelativeLayout valuesCoverView;
	private TextView enableTitleTextView;
	private TextView topTitleTextView;
	private Switch enableSwitch;
	private Button copyButton;
	private TextView aliasHeaderTextView;
	private TextView aliasTextView;
	private TextView resetCodeTextView;
	private Button resetInfoButton;
	private Button resetButton;
	private Button aliasPencilButton;
	private TextView codeTextView;
	private TextView linkTextView;
	private TextView whoTextView;
	private TextView everyoneTextView;
	private TextView modsTextView;
	
	
	/**
	 * Puts the displayed link on the clipboard, then fades a confirmation view in over 250 ms,
	 * keeps it visible, and fades it out again, hiding it when done.
	 */
	private void copyUrlToClipboard()
	{
		ClipboardManager cm = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(AppStorage.getStringRes(this, R.string.text_page_url), linkTextView.getText());
		cm.setPrimaryClip(clip);
		
		// The view lookup and its typeface setup happen only on the first call; later copies reuse
		// the stored view.
		if (shareUrlView == null)
		{
			shareUrlView = (View)findViewById(R.id.pageSharingShareURLView);
			TextView urlTextView = (TextView)findViewById(R.id.pageSharingURLTextView);
			urlTextView.setTypeface(BridaNor.getBarlowRegular());
		}
		
		AlphaAnimation va = new AlphaAnimation( 0f, 1f );
        va.setDuration(250);
        shareUrlView.setVisibility( View.VISIBLE );
        shareUrlView.startAnimation(va);
		
		AlphaAnimation va2 = new AlphaAnimation( 1f, 0f );
        va2.setDuration(va.getDuration());
        // The fade-out starts 5000 ms after the fade-in ends, at 250 + 5000 = 5250 ms.
        va2.setStartOffset( 5000 );
        // Making the view invisible at the end keeps it hidden once the fade-out has finished,
        // rather than returning to full opacity.
        va2.setAnimationListener(new Animation.AnimationListener()
        {
			@Override
			public void onAnimationEnd(Animation arg0) {
				shareUrlView.setVisibility( View.INVISIBLE );
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {}
        });
        // Chains the fade-out to the end of the fade-in, so the two run one after the other on the
        // same view.
        va.setAnimationListener(new Animation.AnimationListener()
        {
			@Override
			public void onAnimationEnd(Animation arg0) {
				shareUrlView.startAnimation(va2);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationStart(Animation arg0) {}
        });
	}
	
	/**
	 * Passes the current page id and alias to the alias editor; its result comes back under
	 * request code 12 in onActivityResult.
	 */
	private void openAliasEditor()
	{
		Intent i = new Intent( PageSharingActivity.this, PageAliasActivity.class );
		i.putExtra("pageId", pageId);
		i.putExtra("alias", alias);
		startActivityForResult(i,12);
	}

	/**
	 * Shows cached details first so the screen is filled without waiting for the network, then
	 * asks the server; PageInfoCallback handles the reply.
	 */
	private void loadPageInfo()
	{
		String cacheData = CacheStore.loadCache("pageInfo." + pageId);
    	if ( cacheData != null && !cacheData.isEmpty() )
    	{
    		// An unreadable cache entry is ignored, and the screen keeps its current values until
    		// the server answers.
    		try
    		{
    			JSONObject resultJson = new JSONObject(cacheData);
    			applyPageInfo(resultJson);
    		}
    		catch(Exception e){}
    	}
		
		Map<String, String> args = new HashMap<String, String>();
    	args.put("pageId", "" + pageId);
		
		ApiClient.request("pageInfo", args, new PageInfoCallback(this));
		
		// Runs before the reply arrives, drawing whatever the cache or earlier state supplied;
		// PageInfoCallback repaints again on success.
		refreshViews();
	}
	
	private void readPageIdFromIntent()
	{
		try
		{
			Intent myIntent = getIntent();
		
			// A missing extra leaves pageId at 0.
			pageId = myIntent.getIntExtra("pageId", 0);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Copies alias, code and settings.sharable from a details object into the fields. Each key is
	 * read in its own try block, so an absent or unreadable key leaves that field as it was
	 * without stopping the others.
	 */
	private void applyPageInfo(JSONObject json)
	{
		if (json != null && json.has("alias"))
		{
			try
			{
				String aliasTemp = json.getString("alias");
				alias = (aliasTemp == null || aliasTemp.length() == 0 ? "" : aliasTemp );
			}
			catch(Exception e){}
		}
		
		if (json != null && json.has("code"))
		{
			try
			{
				String c = json.getString("code");
				code = (c == null || c.length() == 0 ? "" : c );
			}
			catch(Exception e){}
		}
		
		if (json.has("settings"))
		{
			try
			{
				JSONObject settingsobj = json.getJSONObject("settings");
				if (settingsobj.has("sharable"))
				{
					sharable = settingsobj.getInt("sharable");
				}
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Writes the code and the full share link to their views from the current fields; called by
	 * refreshViews, after an alias edit and after a code reset.
	 */
	private void updateLinkText()
	{
		codeTextView.setText(code);
		
		// Aliases of up to 3 characters fall back to the numeric page id
		String aliasToUse = "" + pageId;
		
		if (alias != null && alias.length() > 3)
			aliasToUse = alias;
		
		// With pageId 42, alias "abc" and code "x9", this gives "https://links.example/p/42/x9".
		String sharedUrl = "https://links.example/p/" + aliasToUse + "/" + code;
		linkTextView.setText(sharedUrl);
	}
	
	/**
	 * Asks pageShare with action 2 and shows the code spinner; ShareCodeCallback hides the spinner
	 * on either outcome and, on a true result, takes the new code from the reply.
	 */
	private void requestShareCode()
	{
		Map<String, String> args = new HashMap<String, String>();
    	args.put("pageId", "" + pageId);
    	args.put("action", "2");
    	
    	codeProgressBar.setVisibility(View.VISIBLE);
    	
		ApiClient.request("pageShare", args, new ShareCodeCallback(this));
	}
	
	/**
	 * Explains the reset action in a dialog whose single button only closes it.
	 */
	private void showResetCodeInfo()
	{
		String message = AppStorage.getStringRes(this,R.string.message_page_sharing_info);
			
		androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
		alertBuilder.setTitle(AppStorage.getStringRes(this,R.string.text_reset_url_code));
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(AppStorage.getStringRes(this,R.string.ok), new DialogInterface.OnClickListener() {              				
		    @Override
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});
		alertBuilder.show();
	}
	
	/**
	 * Only the alias editor's result is handled; a page id of 0 or one that differs from this page
	 * is ignored. The new alias is shown at once, then page info is reloaded to pick up the
	 * server's version.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == 12 && resultCode == Activity.RESULT_OK )
		{
			int refreshPageId = data.getIntExtra("pageId", 0);
			String newAlias = data.getStringExtra("alias");
			
			if ( refreshPageId > 0 && refreshPageId == pageId )
			{
				alias = newAlias;
				updateLinkText();
				loadPageInfo();
			}
		}
	}
	
	/**
	 * Holds the activity weakly so a pending request does not keep a closed screen in memory; once
	 * the activity has been collected, the reply is dropped.
	 */
	private static class ShareCodeCallback implements ApiClient.ApiCallback
	{
		private WeakReference<PageSharingActivity> activityRef;
		
		public ShareCodeCallback(PageSharingActivity inActivity)
		{
            activityRef = new WeakReference<>(inActivity);
        }
		
		@Override
		public void onSuccess(Object response) {
			
			PageSharingActivity thisActivity = activityRef.get();
	    	if(thisActivity != null)
	    	{
	    		thisActivity.codeProgressBar.setVisibility(View.GONE);
	    		
	    		// Only a response whose class is exactly JSONObject is handled; any other type,
	    		// including a subclass, is ignored.
	    		if (response.getClass() == JSONObject.class)
	        	{
	    			try
	    			{
	    				JSONObject resultJson = (JSONObject)response;
	    				
	    				// A false result leaves the old code in place and only hides the spinner.
	    				if ( ApiClient.toBoolean(resultJson.get("result")) )
	    				{
	    					thisActivity.code = resultJson.getString("code");
	    					thisActivity.updateLinkText();
	    				}
	    			}
	    			catch( Exception e ){  }
	        	}
	    	}
		}

		@Override
		public void onError(VolleyError error) {
			PageSharingActivity thisActivity = activityRef.get();
	    	if(thisActivity != null)
	    	{
	    		thisActivity.codeProgressBar.setVisibility(View.GONE);
	    	}
		}
	}
	
	/**
	 * Handles the pageInfo reply: on a true result with details it caches them under
	 * pageInfo.<pageId>, applies them and repaints; a false result closes the screen.
	 */
	private static class PageInfoCallback implements ApiClient.ApiCallback
	{
		private WeakReference<PageSharingActivity> activityRef;
		
		public PageInfoCallback(PageSharingActivity inActivity)
		{
            activityRef = new WeakReference<>(inActivity);
        }
		
		@Override
		public void onSuccess(Object response) {
			
			PageSharingActivity thisActivity = activityRef.get();
	    	if(thisActivity != null)
	    	{
	    		if (response.getClass() == JSONObject.class)
	        	{
	    			try
	    			{
	    				JSONObject resultJson = (JSONObject)response;
	    				
	    				if ( ApiClient.toBoolean(resultJson.get("result")) )
	    				{
	    					// Without details nothing changes, and the cached state stays on
	    					// screen.
	    					if ( resultJson.has("details") && resultJson.get("details") != null )
	    					{
	    						JSONObject j = resultJson.getJSONObject("details");
		    					CacheStore.saveCache("pageInfo." + thisActivity.pageId, j.toString());
		    					thisActivity.applyPageInfo(j);
		    					thisActivity.refreshViews();
	    					}
	    				}
	    				else
	    				{
		    				thisActivity.finish();
	    				}
	    			}
	    			catch( Exception e ){  }
	        	}
	    	}
		}

		@Override
		public void onError(VolleyError error) {
			PageSharingActivity thisActivity = activityRef.get();
		}
	}
	
	/**
	 * Draws every field-based view from alias, code and sharable. Example: sharable 1 checks the
	 * switch, highlights everyone and shows the values at full alpha; sharable -1 unchecks it,
	 * also highlights everyone, and dims the values to 0.35 under the cover.
	 */
	private void refreshViews()
	{
		updateLinkText();
		aliasTextView.setText(alias);
		// The flag makes the listener skip toggleValuesCover. If the checked state does not
		// change, the listener does not fire at all, so the flag is also cleared right after.
		ignoreSwitchChange = true;
		enableSwitch.setChecked( (sharable >= 0) );
		ignoreSwitchChange = false;
		
		if (sharable == 0)
		{
			highlightSharingOption(1);
		}
		else
		{
			highlightSharingOption(0);
		}
		
		if ( sharable < 0 )
		{
			valuesCoverView.setVisibility( View.VISIBLE );
			valuesView.setAlpha(0.35f);
		}
		else
		{
			valuesCoverView.setVisibility( View.GONE );
			valuesView.setAlpha(1f);
		}
	}
	
	/**
	 * Option 1 marks the mods view and any other value marks the everyone view, swapping
	 * backgrounds and text colours. The first child of each layout must be a TextView, because it
	 * is cast directly.
	 */
	private void highlightSharingOption(int option)
	{
		RelativeLayout highlight = everyoneView;
		RelativeLayout nonHighlight = modsView;
		if ( option == 1 )
		{
			highlight = modsView;
			nonHighlight = everyoneView;
		}
		
		highlight.setBackground( ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_blue_12_border, null) );
		nonHighlight.setBackground( ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.background_light_gray_12, null) );
		
		TextView highlightTextView = (TextView)highlight.getChildAt(0);
		TextView nonHighlightTextView = (TextView)nonHighlight.getChildAt(0);
		
		highlightTextView.setTextColor(ResourcesCompat.getColorStateList(BridaNor.getContext().getResources(), R.color.new_lightblue_gray_button, null));
		nonHighlightTextView.setTextColor(ResourcesCompat.getColorStateList(BridaNor.getContext().getResources(), R.color.lightgray_gray_button, null));
	}
	
	
	
	/**
	 * Handles a user flip of the switch: it sends the new value, updates sharable and animates the
	 * values area between alpha 0.35 and 1 over 200 ms. clearAnimation first stops a fade still
	 * running from a quick earlier flip.
	 */
	private void toggleValuesCover()
	{
		valuesView.clearAnimation();
		
		if (enableSwitch.isChecked())
		{
			// Turned on, remove cover view
			sendShareValue(0);
			// Turning sharing on always selects the mods option, value 0, not the audience chosen
			// before it was turned off.
			sharable = 0;
			highlightSharingOption(1);
			
			valuesCoverView.setVisibility( View.GONE );
			AlphaAnimation va = new AlphaAnimation( 0.35f, 1f );
	        va.setDuration(200);
	        // fillAfter holds the final frame until the listener sets the view's real alpha to 1.
	        va.setFillAfter(true);
	        
	        valuesView.startAnimation(va);
	        va.setAnimationListener(new Animation.AnimationListener()
	        {
				@Override public void onAnimationRepeat(Animation arg0) {}
				@Override public void onAnimationStart(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					valuesView.setAlpha(1f);
				}
	        });
		}
		else
		{
			// Turned off, show cover view
			sendShareValue(-1);
			sharable = -1;
			
			valuesCoverView.setVisibility( View.VISIBLE );
			AlphaAnimation va = new AlphaAnimation( 1f, 0.35f );
	        va.setDuration(200);
	        // Without fillAfter the view would jump back to its previous alpha when the animation
	        // ends, so the listener sets 0.35 to keep it dimmed.
	        va.setFillAfter(false);
	        
	        valuesView.startAnimation(va);
	        va.setAnimationListener(new Animation.AnimationListener()
	        {
				@Override public void onAnimationRepeat(Animation arg0) {}
				@Override public void onAnimationStart(Animation arg0) {}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					valuesView.setAlpha(0.35f);
				}
	        });
		}
	}
	
	/**
	 * Posts pageId, action 1 and the value to pageShare through ApiClient.send, with no callback,
	 * so the local display is not checked against the server's answer.
	 */
	private void sendShareValue( int val )
	{
		Map<String, String> args = new HashMap<String, String>();
    	args.put("pageId", "" + pageId);
    	args.put("action", "1");
    	args.put("value", "" + val);
    	
    	ApiClient.send("pageShare", args);
	}
	
	/**
	 * Reads the page id, inflates the layout, looks up the views, sets fonts and wires listeners;
	 * loading the data is left to onResume.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        readPageIdFromIntent();
        
        try {
            setContentView(R.layout.activity_pagesharing);
        } catch (Exception e) {}
        
        // Sub-pages
     	everyoneView = (RelativeLayout)findViewById(R.id.pageSharingEveryoneView);
     	modsView = (RelativeLayout)findViewById(R.id.pageSharingModsView);
     	
     	// Other
        backButton = (Button)findViewById(R.id.pageSharingBackButton);
     	headerTextView = (TextView)findViewById(R.id.pageSharingHeaderTextView);
     	codeProgressBar = (ProgressBar)findViewById(R.id.pageSharingCodeProgressBar);
     	valuesView = (RelativeLayout)findViewById(R.id.pageSharingValuesView);
     	valuesCoverView = (RelativeLayout)findViewById(R.id.pageSharingValuesCoverView);
     	enableTitleTextView = (TextView)findViewById(R.id.pageSharingEnableTitleTextView);
     	topTitleTextView = (TextView)findViewById(R.id.pageSharingTopTitleTextView);
     	enableSwitch = (Switch)findViewById(R.id.pageSharingEnableSwitch);
     	copyButton = (Button)findViewById(R.id.pageSharingCopyButton);
     	aliasHeaderTextView = (TextView)findViewById(R.id.pageSharingAliasHeaderTextView);
     	aliasTextView = (TextView)findViewById(R.id.pageSharingAliasTextView);
     	resetCodeTextView = (TextView)findViewById(R.id.pageSharingResetCodeTextView);
     	resetInfoButton = (Button)findViewById(R.id.pageSharingResetInfoButton);
     	resetButton = (Button)findViewById(R.id.pageSharingResetButton);
     	aliasPencilButton = (Button)findViewById(R.id.pageSharingAliasPencil);
     	codeTextView = (TextView)findViewById(R.id.pageSharingCodeTextView);
     	linkTextView = (TextView)findViewById(R.id.pageSharingLink);
     	whoTextView = (TextView)findViewById(R.id.pageSharingWhoTextView);
     	everyoneTextView = (TextView)findViewById(R.id.pageSharingEveryoneTextView);
     	modsTextView = (TextView)findViewById(R.id.pageSharingModsTextView);
     	
     	aliasTextView.setTypeface( BridaNor.getBarlowRegular() );
     	everyoneTextView.setTypeface( BridaNor.getBarlowRegular() );
     	modsTextView.setTypeface( BridaNor.getBarlowRegular() );
     	linkTextView.setTypeface( BridaNor.getBarlowRegular() );
     	
     	// Initial texts, kept until onResume's loadPageInfo calls refreshViews, which replaces the
     	// link, alias and code.
     	linkTextView.setText("links.example/p/ALIAS/Code");
     	aliasTextView.setText("PALIAS");
     	codeTextView.setText("dfh@#edl");
     	codeTextView.setTypeface( BridaNor.getBarlowRegular() );
     	whoTextView.setTypeface( BridaNor.getBarlowRegular() );
     	enableTitleTextView.setTypeface( BridaNor.getBarlowRegular() );
     	copyButton.setTypeface( BridaNor.getIconFont() );
     	topTitleTextView.setTypeface( BridaNor.getBarlowItalic() );
     	aliasHeaderTextView.setTypeface( BridaNor.getBarlowRegular() );
     	resetCodeTextView.setTypeface( BridaNor.getBarlowRegular() );
     	resetInfoButton.setTypeface( BridaNor.getIconFont() );
     	resetButton.setTypeface( BridaNor.getIconFont() );
     	aliasPencilButton.setTypeface( BridaNor.getIconFont() );
     	backButton.setTypeface( BridaNor.getIconFont() );
     	headerTextView.setTypeface( BridaNor.getBarlowItalic() );
     	
     	// Set up top title view
        String topTitleText = topTitleTextView.getText().toString();
        // Draws the part of the layout text before the first newline at 16 dp in the regular face.
        // The text must contain a newline: with none, indexOf gives -1 and setSpan throws.
        int topTitleSeperator = topTitleText.indexOf("\n");
        SpannableStringBuilder topTitleSb = new SpannableStringBuilder(topTitleText);
        topTitleSb.setSpan(new AbsoluteSizeSpan(16, true), 0, topTitleSeperator, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        topTitleSb.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, topTitleSeperator, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        topTitleTextView.setText(topTitleSb);
        
        // Set up everyoneTextView
        String everyoneText = everyoneTextView.getText().toString();
        // Same split for the everyone option: the text before the newline is drawn at 32 dp in the
        // icon font, and the rest keeps the view's own style.
        int seperatorEvTV = everyoneText.indexOf("\n");
        SpannableStringBuilder evSb = new SpannableStringBuilder(everyoneText);
        evSb.setSpan(new AbsoluteSizeSpan(32, true), 0, seperatorEvTV, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        evSb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, seperatorEvTV, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        everyoneTextView.setText(evSb);
        
        // Set up modsTextView
        String modsText = modsTextView.getText().toString();
        // As above, at 28 dp, for the mods option.
        int seperatorModsTV = modsText.indexOf("\n");
        SpannableStringBuilder modsSb = new SpannableStringBuilder(modsText);
        modsSb.setSpan(new AbsoluteSizeSpan(28, true), 0, seperatorModsTV, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        modsSb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, seperatorModsTV, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        modsTextView.setText(modsSb);
     	
     	backButton.setOnClickListener(new View.OnClickListener()
     	{
			@Override public void onClick(View v) {
				finish();
			}
        });
     	
     	resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestShareCode();
			}
     	});
     	
     	// Reacts only to user changes; the flag is cleared after each callback, so exactly one
     	// programmatic change is skipped.
     	enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton list, boolean arg1) {
				
				if (!ignoreSwitchChange)
					toggleValuesCover();
				
				ignoreSwitchChange = false;
			}
     	});
     	
     	copyButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				copyUrlToClipboard();
			}
        });
     	
     	aliasPencilButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				openAliasEditor();
			}
     	});
     	
     	resetInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showResetCodeInfo();
			}
     	});
     	
     	// Choosing an audience sends 1 for everyone and 0 for mods. The sharable field is not
     	// updated here, so the next refreshViews uses the value last loaded or set by the switch.
     	everyoneView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				highlightSharingOption(0);
				sendShareValue( 1 );
			}
     	});
     	
     	modsView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				highlightSharingOption(1);
				sendShareValue( 0 );
			}
     	});
     	
        
     	
    }

	/**
	 * Reloads on every return to the screen, including after the alias editor closes.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        loadPageInfo();
    }

}
