/*
 * Shows and edits the signed-in user's profile and exercise goals, which live in the shared Global
 * fields. onCreateView inflates the settings page once, sends each listed row's click to onClick,
 * and fills the labels through syncState. Text fields open a dialog whose change button sends the
 * new value through a profile task and starts an EditSettingWaiter thread on the same
 * APITaskObject. That waiter blocks until the task reports, then on the main thread shows success
 * or error, stores the value in Global and calls syncState. Gender, step-goal and repetition
 * changes update Global at once and send their task without waiting for a result.
 */
package com.talvarel.fit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.talvarel.fit.API.APITaskObject;
import com.talvarel.fit.API.ProfileBirthTask;
import com.talvarel.fit.API.ProfileGenderTask;
import com.talvarel.fit.API.ProfileGenericTask;
import com.talvarel.fit.API.ProfileGoalTask;
import com.talvarel.fit.API.ProfileNameTask;
import com.talvarel.fit.API.ProfileRepTask;
import com.talvarel.fit.API.ProfileXeightTask;
import com.talvarel.fit.structure.Regimen;
import com.quavonix.jam.kesehatan.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

/**
 * One instance is the click listener for every row registered in onCreateView, and onClick tells
 * them apart by view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Field codes handed to EditSettingWaiter so it knows which Global field gets the confirmed
	 * value; each must stay distinct for its switch to work.
	 */
	public static final int TYPE_NAME = 1;
	public static final int TYPE_JENIS = 2;
	public static final int TYPE_ACCOUNT_NO = 3;
	//append id baru di bawah
	public static final int TYPE_PASSPORT = 4;
	public static final int TYPE_KLOTER = 5;
	public static final int TYPE_PORSI = 6;
	public static final int TYPE_WEIGHT = 7;
	public static final int TYPE_HEIGHT = 8;
	public static final int TYPE_BIRTH_DATE = 9;
	
	/**
	 * Cached page. It stays null until the first inflation, which makes syncState return early,
	 * and it is reused by later onCreateView calls.
	 */
	View rootView=null;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate only the first time; later calls return the same tree, and setting the listeners
		// below again just replaces the earlier ones.
		if(rootView == null)
			rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		// Profile, goal, logout and contact rows all route to this fragment's onClick.
		rootView.findViewById(R.id.setting_nama).setOnClickListener(this);
		rootView.findViewById(R.id.setting_jenis).setOnClickListener(this);
		rootView.findViewById(R.id.setting_account_no).setOnClickListener(this);
		rootView.findViewById(R.id.setting_kloter).setOnClickListener(this);
		rootView.findViewById(R.id.setting_paspor).setOnClickListener(this);
		rootView.findViewById(R.id.setting_porsi).setOnClickListener(this);
		rootView.findViewById(R.id.setting_berat).setOnClickListener(this);
		rootView.findViewById(R.id.setting_tinggi).setOnClickListener(this);
		rootView.findViewById(R.id.setting_lahir).setOnClickListener(this);
		rootView.findViewById(R.id.setting_target).setOnClickListener(this);
		rootView.findViewById(R.id.setting_repetisi).setOnClickListener(this);
		
		rootView.findViewById(R.id.setting_logout).setOnClickListener(this);
		rootView.findViewById(R.id.setting_contact_us).setOnClickListener(this);
		
		// Fill the labels from Global before the page is returned, so a reused view also shows
		// current values.
		syncState();
		
		return rootView;
	}
	
	/**
	 * Copies the Global profile and goal fields into the page's text views. It is called from
	 * onCreateView and by the waiter after a successful save, and it does nothing before the page
	 * is inflated.
	 */
	public void syncState(){
		if(rootView==null)
			return;
		
		TextView textView=(TextView)rootView.findViewById(R.id.textview_jenis);
		
		// The two arrays are parallel: genderCodes[i] is matched to Global.gender by its first
		// char, and genderStrings[i] is the label shown for it.
		String[] genderCodes = getResources().getStringArray(R.array.genderCode);
		String[] genderStrings = getResources().getStringArray(R.array.genderString);
		String gender = getResources().getString(R.string.undefined);
		
		// The first matching code wins. If no code matches, the undefined label set above stays.
		for(int i=0;i<genderCodes.length;i++){
			if(Global.gender==genderCodes[i].charAt(0)){
				gender = genderStrings[i];
				break;
			}
		}
		textView.setText(gender);
		
		((TextView)rootView.findViewById(R.id.textview_nama)).setText(Global.nama);
		((TextView)rootView.findViewById(R.id.textview_imei)).setText(Global.imei);
		((TextView)rootView.findViewById(R.id.textview_lahir)).setText(String.valueOf(Global.birth_date));
		((TextView)rootView.findViewById(R.id.textview_account_no)).setText(String.valueOf(Global.account_no));
		((TextView)rootView.findViewById(R.id.textview_berat)).setText(String.valueOf(Global.weight));
		((TextView)rootView.findViewById(R.id.textview_tinggi)).setText(String.valueOf(Global.height));
		((TextView)rootView.findViewById(R.id.textview_bmi)).setText(String.valueOf(Global.bmi));
		((TextView)rootView.findViewById(R.id.textview_porsi)).setText(String.valueOf(Global.porsi));
		((TextView)rootView.findViewById(R.id.textview_kloter)).setText(String.valueOf(Global.kloter));
		((TextView)rootView.findViewById(R.id.textview_paspor)).setText(String.valueOf(Global.passport));
		((TextView)rootView.findViewById(R.id.textview_repetisi)).setText(String.valueOf(Global.repGoal));
		((TextView)rootView.findViewById(R.id.textview_target)).setText(String.valueOf(Global.stepPerRepGoal));
	}

	/**
	 * Only delegates to the base class; becoming visible does not refresh the labels here.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	  super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Holds the value chosen in the step-goal or repetition dialog until OK is pressed. Both
	 * pickers share this field, and each resets it to the current Global value when opened, so OK
	 * without scrolling compares equal and sends nothing.
	 */
	int tempStepGoal=-1;

	@Override
	public void onClick(View item) {
		// A fresh builder per click; each case configures it and shows exactly one dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch(item.getId()){
		case R.id.setting_nama:
			builder.setTitle(R.string.setting_title_name);
			// Inflated with no parent because the dialog hosts the view; its EditText is prefilled
			// with the current value.
			final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
			builder.setView(dialogView);
			((EditText)dialogView.findViewById(R.id.editDialogText)).setText(Global.nama);
			
			// positive button listener is set in onShow so the dialog stays open while the request runs
			builder.setPositiveButton(R.string.dialog_change, null);
			// Close only dismisses; nothing is sent or stored.
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialog = builder.create();
            // Tapping outside does not dismiss, so the dialog stays up while its loading panel
            // shows.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					// AlertDialog creates its buttons during show, so the positive button can only
					// be fetched here.
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogView.findViewById(R.id.editDialogText)).getText().toString();
							// An unchanged value closes the dialog with no request. A null
							// Global.nama never equals the typed text, so it is sent.
							if(!newName.equals(Global.nama)){
								// Swap the form for the loading panel and hide any earlier result.
								// The error view uses INVISIBLE, which keeps its space, while the
								// success view uses GONE.
								dialogView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogView.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogView.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								// One lock object is shared by the waiter and the task. The task
								// reports completion and success on it, and the waiter reads that
								// to finish the dialog.
								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogView, newName,TYPE_NAME);
								// Runs on its own thread because it blocks until the task reports,
								// which must not hold up the main thread; it starts before go() is
								// called.
								new Thread(waiter, "apiWaiter").start();
								
								new ProfileNameTask(lock, newName).go();
								// Both buttons are disabled so the value cannot be sent twice and
								// the dialog cannot be closed mid-request. The waiter enables them
								// again.
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
            });
            alertDialog.show();
			
			break;
		// A plain item list: tapping an item closes the dialog and calls the handler with the
		// tapped index.
		case R.id.setting_jenis:
			builder.setTitle(R.string.setting_title_gender);
			builder.setItems(R.array.genderString, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					String[] genderCodes = getResources().getStringArray(R.array.genderCode);
					String[] genderStrings = getResources().getStringArray(R.array.genderString);
					
					// Global and the label change at once. The task gets its own lock that nothing
					// waits on, so the page shows the choice whatever the request's outcome.
					char newGender=genderCodes[which].charAt(0);
					if(newGender!=Global.gender){
						Global.gender=newGender;
						new ProfileGenderTask(new APITaskObject(0), String.valueOf(Global.gender)).go();
					}
					((TextView)rootView.findViewById(R.id.textview_jenis)).setText(genderStrings[which]);
			    }
			});
			AlertDialog selectGenderDialog = builder.create();
			selectGenderDialog.show();
			
			break;
		// Same flow as the name dialog, but with the date layout and ProfileBirthTask. The typed
		// text is sent as is and is stored under TYPE_BIRTH_DATE on success.
		case R.id.setting_lahir:
			builder.setTitle(R.string.setting_title_birthdate);
			final View dialogLahirView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_date, null);
			builder.setView(dialogLahirView);
			((EditText)dialogLahirView.findViewById(R.id.editDialogText)).setText(Global.birth_date);
			
			builder.setPositiveButton(R.string.dialog_change, null);
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialogLahir = builder.create();
            alertDialogLahir.setCanceledOnTouchOutside(false);
            alertDialogLahir.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogLahirView.findViewById(R.id.editDialogText)).getText().toString();
							// Text equal to the stored date closes the dialog without a request.
							if(!newName.equals(Global.birth_date)){
								dialogLahirView.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogLahirView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogLahirView.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogLahirView.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogLahirView, newName,TYPE_BIRTH_DATE);
								new Thread(waiter, "apiWaiter").start();
								
								new ProfileBirthTask(lock, newName).go();
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
            });
            alertDialogLahir.show();
			
			break;
		// Same flow as the name dialog; the value goes through the generic task under the key
		// "account" and is stored under TYPE_ACCOUNT_NO.
		case R.id.setting_account_no:
			builder.setTitle(R.string.setting_title_acc_no);
			final View dialogViewAcc = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
			builder.setView(dialogViewAcc);
			((EditText)dialogViewAcc.findViewById(R.id.editDialogText)).setText(Global.account_no);
			
			builder.setPositiveButton(R.string.dialog_change, null);
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialogAcc = builder.create();
			alertDialogAcc.setCanceledOnTouchOutside(false);
			alertDialogAcc.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogViewAcc.findViewById(R.id.editDialogText)).getText().toString();
							if(!newName.equals(Global.account_no)){
								dialogViewAcc.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogViewAcc.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogViewAcc.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogViewAcc.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogViewAcc, newName,TYPE_ACCOUNT_NO);
								new Thread(waiter, "apiWaiter").start();
								
								new ProfileGenericTask(lock, "account", newName).go();
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
			});
			alertDialogAcc.show();
			
			break;
		// Uses the decimal-number layout. Apart from the unchanged check, the text is not
		// validated before it is sent.
		case R.id.setting_berat:
			builder.setTitle(R.string.setting_title_weight);
			final View dialogViewWeight = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_number_decimal, null);
			builder.setView(dialogViewWeight);
			((EditText)dialogViewWeight.findViewById(R.id.editDialogText)).setText(Global.weight);
			
			builder.setPositiveButton(R.string.dialog_change, null);
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialogWeight = builder.create();
			alertDialogWeight.setCanceledOnTouchOutside(false);
			alertDialogWeight.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogViewWeight.findViewById(R.id.editDialogText)).getText().toString();
							if(!newName.equals(Global.weight)){
								dialogViewWeight.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogViewWeight.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogViewWeight.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogViewWeight.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogViewWeight, newName,TYPE_WEIGHT);
								new Thread(waiter, "apiWaiter").start();
								
								// The weight dialog passes 'w' to this task, and the height dialog
								// passes 'h' to the same task class.
								new ProfileXeightTask(lock, 'w', newName).go();
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
			});
			alertDialogWeight.show();

			break;
		// Same decimal layout as weight, plus a numeric check before sending.
		case R.id.setting_tinggi:
			builder.setTitle(R.string.setting_title_height);
			final View dialogViewHeight = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_number_decimal, null);
			builder.setView(dialogViewHeight);
			((EditText)dialogViewHeight.findViewById(R.id.editDialogText)).setText(Global.height);
			
			builder.setPositiveButton(R.string.dialog_change, null);
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialogHeight = builder.create();
			alertDialogHeight.setCanceledOnTouchOutside(false);
			alertDialogHeight.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogViewHeight.findViewById(R.id.editDialogText)).getText().toString();
							// Height must parse as a float above 1. "170" passes, while "0.5", "1"
							// and empty text fail; the NumberFormatException from parseFloat also
							// counts as invalid.
							boolean validHeight;
							try {
								validHeight = Float.parseFloat(newName)>1f;
							} catch (NumberFormatException e) {
								validHeight = false;
							}
							// Invalid input and unchanged input both take the else branch, which
							// closes the dialog with no request and no message.
							if(!newName.equals(Global.height) && validHeight){
								dialogViewHeight.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogViewHeight.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogViewHeight.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogViewHeight.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogViewHeight, newName,TYPE_HEIGHT);
								new Thread(waiter, "apiWaiter").start();
								
								new ProfileXeightTask(lock, 'h', newName).go();
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
			});
			alertDialogHeight.show();

			break;
		// Same flow with the text layout; sent under the key "porsi" and stored as TYPE_PORSI.
		case R.id.setting_porsi:
			builder.setTitle(R.string.setting_title_porsi);
			final View dialogViewPorsi = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
			builder.setView(dialogViewPorsi);
			((EditText)dialogViewPorsi.findViewById(R.id.editDialogText)).setText(Global.porsi);
			
			builder.setPositiveButton(R.string.dialog_change, null);
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialogPorsi = builder.create();
			alertDialogPorsi.setCanceledOnTouchOutside(false);
			alertDialogPorsi.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogViewPorsi.findViewById(R.id.editDialogText)).getText().toString();
							if(!newName.equals(Global.porsi)){
								dialogViewPorsi.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogViewPorsi.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogViewPorsi.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogViewPorsi.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogViewPorsi, newName,TYPE_PORSI);
								new Thread(waiter, "apiWaiter").start();
								
								new ProfileGenericTask(lock, "porsi", newName).go();
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
			});
			alertDialogPorsi.show();
			
			break;
		// Same flow; sent under the key "kloter" and stored as TYPE_KLOTER on success.
		case R.id.setting_kloter:
			builder.setTitle(R.string.setting_title_kloter);
			final View dialogViewKloter = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
			builder.setView(dialogViewKloter);
			((EditText)dialogViewKloter.findViewById(R.id.editDialogText)).setText(Global.kloter);
			
			builder.setPositiveButton(R.string.dialog_change, null);
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialogKloter = builder.create();
			alertDialogKloter.setCanceledOnTouchOutside(false);
			alertDialogKloter.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogViewKloter.findViewById(R.id.editDialogText)).getText().toString();
							if(!newName.equals(Global.kloter)){
								dialogViewKloter.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogViewKloter.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogViewKloter.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogViewKloter.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogViewKloter, newName,TYPE_KLOTER);
								new Thread(waiter, "apiWaiter").start();
								
								new ProfileGenericTask(lock, "kloter", newName).go();
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
			});
			alertDialogKloter.show();
			
			break;
		// Same flow; sent under the key "passport" and stored as TYPE_PASSPORT on success.
		case R.id.setting_paspor:
			builder.setTitle(R.string.setting_title_passport);
			final View dialogViewPaspor = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
			builder.setView(dialogViewPaspor);
			((EditText)dialogViewPaspor.findViewById(R.id.editDialogText)).setText(Global.passport);
			
			builder.setPositiveButton(R.string.dialog_change, null);
			builder.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int id) {
					di.dismiss();
				}
			});
			final AlertDialog alertDialogPaspor = builder.create();
			alertDialogPaspor.setCanceledOnTouchOutside(false);
			alertDialogPaspor.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface di) {
					final AlertDialog dialog = (AlertDialog) di;
					final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		            b.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
							String newName = ((EditText)dialogViewPaspor.findViewById(R.id.editDialogText)).getText().toString();
							if(!newName.equals(Global.passport)){
								dialogViewPaspor.findViewById(R.id.contentPanel).setVisibility(View.GONE);
								dialogViewPaspor.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
								dialogViewPaspor.findViewById(R.id.successDialogEditText).setVisibility(View.GONE);
								dialogViewPaspor.findViewById(R.id.errorDialogEditText).setVisibility(View.INVISIBLE);

								APITaskObject lock = new APITaskObject(0);
								EditSettingWaiter waiter = new EditSettingWaiter(lock, dialog, dialogViewPaspor, newName,TYPE_PASSPORT);
								new Thread(waiter, "apiWaiter").start();
								
								new ProfileGenericTask(lock, "passport", newName).go();
								dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
								dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
							}else{
								dialog.dismiss();
							}
		                }
		            });
				}
			});
			alertDialogPaspor.show();
			
			break;
		// Step goal per repetition, chosen from a fixed list rather than typed.
		case R.id.setting_target:
			builder.setTitle(R.string.setting_step_goal);

			NumberPicker editPicker = new NumberPicker(getActivity());
		    editPicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    
		    // Twelve choices from 100 to 1200 in steps of 100, so picker index i stands for
		    // (i+1)*100 steps.
		    String[] intervalSteps = {"100","200","300","400","500","600","700","800","900","1000","1100","1200"};
		    editPicker.setMinValue(0);
		    editPicker.setMaxValue(intervalSteps.length-1);
		    editPicker.setDisplayedValues(intervalSteps);
		    
		    // Converts the goal to an index with integer division: 500 gives 500/100-1 = 4, which
		    // displays "500". A goal of 550 also lands on index 4.
		    editPicker.setValue(Global.stepPerRepGoal/100-1);
		    // Start from the real goal so that OK without scrolling compares equal, even for a
		    // goal such as 550 that is not on the list.
		    tempStepGoal=Global.stepPerRepGoal;
		    
		    editPicker.setWrapSelectorWheel(false);
		    editPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

				@Override
		        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		        	// Index back to steps: newVal 4 gives (4+1)*100 = 500.
		        	tempStepGoal = (newVal+1)*100;
		        }
		    });
		    
		    builder.setView(editPicker);
		    
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					// Only a changed goal is stored and sent. If no regimen has started, the total
					// goal is recomputed: 500 steps per repetition times 3 repetitions gives
					// stepGoal 1500.
					if(tempStepGoal!=Global.stepPerRepGoal){
						Global.stepPerRepGoal=tempStepGoal;
						if(!Regimen.started)
							Global.stepGoal = Global.stepPerRepGoal*Global.repGoal;
						
						// The lock is never awaited, and the label below is updated whatever the
						// request's result.
						new ProfileGoalTask(new APITaskObject(0), String.valueOf(Global.stepPerRepGoal)).go();
						((TextView)rootView.findViewById(R.id.textview_target)).setText(String.valueOf(Global.stepPerRepGoal));
					}
					di.dismiss();
		        }
		    });
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface di, int id) {
					di.dismiss();
		        }
		    });
			
		    builder.create().show();
		    
			break;
		// Repetition count, chosen the same way as the step goal.
		case R.id.setting_repetisi:
			builder.setTitle(R.string.setting_title_rep);

			NumberPicker editPickerRep = new NumberPicker(getActivity());
		    editPickerRep.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    
		    // Values 1 to 12, so index i means i+1 repetitions.
		    String[] intervals = {"1","2","3","4","5","6","7","8","9","10","11","12"};
		    editPickerRep.setMinValue(0);
		    editPickerRep.setMaxValue(intervals.length-1);
		    editPickerRep.setDisplayedValues(intervals);
		    
		    // Three repetitions select index 2.
		    editPickerRep.setValue(Global.repGoal-1);
		    // Reuses tempStepGoal; here it holds a repetition count, not steps.
		    tempStepGoal=Global.repGoal;
		    
		    editPickerRep.setWrapSelectorWheel(false);
		    editPickerRep.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

				@Override
		        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		        	// newVal 2 gives 3 repetitions.
		        	tempStepGoal = (newVal+1);
		        }
		    });
		    
		    builder.setView(editPickerRep);
		    
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					if(tempStepGoal!=Global.repGoal){
						Global.repGoal=tempStepGoal;
						// Same recomputation as in the step-goal dialog, now using the new
						// repetition count.
						if(!Regimen.started)
							Global.stepGoal = Global.stepPerRepGoal*Global.repGoal;
						
						// Sent without waiting for a result, like the step goal.
						new ProfileRepTask(new APITaskObject(0), String.valueOf(Global.repGoal)).go();
						((TextView)rootView.findViewById(R.id.textview_repetisi)).setText(String.valueOf(Global.repGoal));
					}
					di.dismiss();
		        }
		    });
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface di, int id) {
					di.dismiss();
		        }
		    });
			
		    builder.create().show();
		    
			break;
		// Clears stored preferences and in-memory Global state before opening the login screen.
		// The host activity is then finished, so Back does not return to settings.
		case R.id.setting_logout:
			Global.removePrefs(getActivity());
			Global.reset();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
			// Must follow startActivity to apply the fade to that transition.
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			getActivity().finish();
			break;
		// The dialog offers three contact buttons plus OK.
		case R.id.setting_contact_us:
			builder.setTitle(R.string.setting_title_contact);
			
			View contactView = getActivity().getLayoutInflater().inflate(R.layout.dialog_contact, null);
			builder.setView(contactView);
			
			contactView.findViewById(R.id.contact_call_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number = getActivity().getResources().getString(R.string.setting_contact_call_number);
					// ACTION_DIAL opens the dialer with the number filled in. It does not place
					// the call and needs no call permission.
					Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.fromParts("tel", number, null));
					startActivity(callIntent);
				}
			});

			contactView.findViewById(R.id.contact_wa_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String number = getActivity().getResources().getString(R.string.setting_contact_wa_number);
						String message = getActivity().getResources().getString(R.string.setting_contact_wa_message);
						
						Intent waIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://api.whatsapp.com/send?phone="+number+"&text="+message));
						// Bound to that one app package. If the app is not installed,
						// startActivity throws and the catch only logs it.
						waIntent.setPackage("com.whatsapp");
						startActivity(waIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			contactView.findViewById(R.id.contact_chat_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the chat activity from the bundled chat library.
					startActivity(new Intent(getActivity(), ZopimChatActivity.class));
				}
			});

			// OK only dismisses; the buttons above act on their own.
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					di.dismiss();
				}
			});
			
			AlertDialog contactAlert = builder.create();
			contactAlert.show();
			break;
		}
	
	}
	
	// Waits until the API task notifies lockObj, then shows the result in the dialog and stores the new value
	public class EditSettingWaiter implements Runnable{
		
		/**
		 * Lock shared with the profile task; its success flag decides the dialog's final state.
		 */
		APITaskObject lockObj;
		AlertDialog alertDialog;
		/**
		 * The dialog's inflated content, which holds the panels and message views toggled in run.
		 */
		View mainView;
		/**
		 * Text that was sent; it is written to Global only when the save succeeds.
		 */
		String newItem;
		/**
		 * One of the TYPE_ constants, which selects the Global field to update.
		 */
		int type;
		
		/**
		 * Casts the dialog to AlertDialog so run can reach its buttons; each caller in this class
		 * passes the AlertDialog received in onShow.
		 */
		public EditSettingWaiter(APITaskObject lockObj, DialogInterface di, View mainView, String newItem, int type) {
			this.lockObj = lockObj;
			this.alertDialog = (AlertDialog) di;
			this.mainView = mainView;
			this.newItem = newItem;
			this.type = type;
		}
		
		@Override
		public void run() {
        	// awaitDone is called while this thread holds the lock's monitor. An interrupt is only
        	// logged, and the code goes on to report whatever success holds.
        	synchronized(lockObj){
				try {
					lockObj.awaitDone();
				} catch (InterruptedException e) {e.printStackTrace();}
            	
            	// Views and the shared Global fields are changed on the main thread, never on this
            	// "apiWaiter" thread. Once the activity is gone, there is no page to update.
            	Activity activity = getActivity();
            	if(activity != null) activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Restore the form, and replace the loading panel with one of the success
						// or error messages.
						mainView.findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
						mainView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);

						mainView.findViewById(R.id.successDialogEditText).setVisibility(lockObj.success? View.VISIBLE : View.GONE);
						mainView.findViewById(R.id.errorDialogEditText).setVisibility(lockObj.success? View.GONE : View.VISIBLE);
						// After success the change button stays disabled, so the same value is not
						// sent again and only Close remains. After a failure it is enabled again
						// for a retry.
						alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!lockObj.success);
						alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
						// Only a successful save touches Global. A failure keeps the old value,
						// and the typed text stays in the field.
						if(lockObj.success){
							// Maps the type code to its field. A code with no case here stores
							// nothing, but the page is still refreshed.
							switch (type) {
							case TYPE_PASSPORT:
								Global.passport=newItem;
								break;
							case TYPE_KLOTER:
								Global.kloter=newItem;
								break;
							case TYPE_NAME:
								Global.nama=newItem;
								break;
							case TYPE_BIRTH_DATE:
								Global.birth_date = newItem;
								break;
							case TYPE_ACCOUNT_NO:
								Global.account_no = newItem;
								break;
							case TYPE_HEIGHT:
								Global.height = newItem;
								break;
							case TYPE_WEIGHT:
								Global.weight = newItem;
								break;
							case TYPE_PORSI:
								Global.porsi = newItem;
								break;
							}
							// Redraws every label on the page from Global, so the new value
							// already shows behind the dialog.
							syncState();
						}
					}
				});
			}
		}
	}
}
