/*
 * A settings screen that shows six switches bound to SettingsModule values and writes each change
 * back through SettingsModule, SecurityPlugin or a runtime permission request. onCreate builds its
 * helpers from the shared App controller, looks up the views, configures the toolbar, then sets
 * each switch's starting state. A toolbar menu button opens a code-entry dialog that runs
 * maintenance, billing and promo actions. While started, the screen listens on AppBus for a
 * restart request and rebuilds the app from InitializeActivity. The password and SMS switches are
 * turned back off by the code itself when their dialog is cancelled or permission is denied.
 */
package com.meldeza.pf.activity.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.common.ui.widgetsex.toolbar.Toolbar;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfig;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarConfigFactory;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarImageButton;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarStyle;
import com.meldeza.common.ui.widgetsex.toolbar.ToolbarText;
import com.meldeza.pf.App;
import com.meldeza.pf.AppHelper;
import com.meldeza.pf.OnErrorAction;
import com.meldeza.pf.R;
import com.meldeza.pf.activity.InitializeActivity;
import com.meldeza.pf.activity.abs.ActivityEx;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.controller.modules.SettingsModule;
import com.meldeza.pf.data.controller.plugins.BillingPlugin;
import com.meldeza.pf.data.controller.plugins.SecurityPlugin;
import com.meldeza.pf.data.controller.utils.UtilityPlugin;
import com.meldeza.pf.delegate.AppBus;
import com.meldeza.pf.delegate.BusEvent;
import com.meldeza.pf.dialogs.bottom.BottomDialog;
import com.meldeza.pf.dialogs.bottom.messages.InfoMessageView;
import com.meldeza.pf.dialogs.sequrity.SetPwdDialog;
import com.meldeza.pf.dialogs.utils.EnterUnlockCodeDialog;
import com.meldeza.pf.recivers.alarms.NotifyReceiver;
import com.meldeza.pf.rx.SuccessSubscriber;
import com.meldeza.pf.services.MainBackgroundService;
import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SettingsActivity extends ActivityEx implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Action string of the right toolbar button; the listener below switches on it, so the button
	 * and the case label must use the same constant.
	 */
	private static final String ADD_IN = "private.ToolbarAction.ADD_IN";

	private MainContentController controller;
	private SettingsModule settingsModule;
	private SecurityPlugin securityPlugin;
	private BillingPlugin billingPlugin;
	private UtilityPlugin utilityPlugin;
	/**
	 * Alias of this, used as the Context inside the anonymous listener classes, where a bare this
	 * would mean the inner object.
	 */
	private SettingsActivity me;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		controller = App.getInstance().getController();
		settingsModule = new SettingsModule(controller);
		securityPlugin = new SecurityPlugin(controller);
		billingPlugin = new BillingPlugin(controller);
		utilityPlugin = new UtilityPlugin(controller);
		setContentView(R.layout.activity_utils_settings);
		// findViewById only works once setContentView has inflated the layout, and onViewCreated
		// later reads the switch fields filled here, so this order is required.
		onViewCreate(savedInstanceState);

		ToolbarConfig config = ToolbarConfigFactory.get(this, ToolbarStyle.DEFAULT);

		// The back action string is written out again as a case label below; the two literals must
		// stay identical or Back does nothing.
		config.setNavButton(new ToolbarImageButton(this, "Public.ToolbarAction.Back", R.drawable.ic_btn_back_regular));
		config.addRightElement(new ToolbarImageButton(this, ADD_IN, R.drawable.ic_btn_more_vert_regular));
		config.addLeftElement(new ToolbarText(me, me.getString(R.string.app_settings)));
		config.setToolbarListener(button -> {
			switch (button.getAction()) {
				case "Public.ToolbarAction.Back":
					onBackPressed();
					break;
				case ADD_IN:
					// hidden service codes entered by hand
					new EnterUnlockCodeDialog(me,
							secretCode -> {
								// The codes are tested one after another with no else, and they
								// are all distinct, so at most one branch runs; an unknown code
								// does nothing.
								if (secretCode.equals("costL2en"))
									settingsModule.setEnableCreateCostGroup(true);
								if (secretCode.equals("costL2dis"))
									settingsModule.setEnableCreateCostGroup(false);
								// The script job runs through doInBackground with UI-lock
								// parameters, which are passed a label and a title for the task.
								if (secretCode.equals("upd456"))
									App.getInstance().doInBackground(() -> utilityPlugin.getSQLScriptFromServerAndRun(),
											MainBackgroundService.TaskParams.uiLockTaskParams("run sql,",
													"Execution update task"));

								if (secretCode.equals("reset"))
									utilityPlugin.reset();

								if (secretCode.equals("db876s"))
									utilityPlugin.sendDbToSupport("dev@support.example", "Данные для тестирования", "");

								if (secretCode.equals("scan123"))
									utilityPlugin.scanPackageFiles();

								// The request carries the user's uid. Failures are handled only in
								// doOnError, which shows a message and logs the failure, because
								// the subscriber is built with OnErrorAction.Nothing.
								if (secretCode.equals("promo1")) {
									Request request = new Request("reqPromo1");
									request.addRequestParameter("uuid", controller.getUserUid());
									App.getWebServerClient()
											.rxSendRequest(request)
											.observeOn(AndroidSchedulers.mainThread())
											.doOnError(throwable -> {
												BottomDialog dialog = new BottomDialog(me);
												dialog.setMsgView(InfoMessageView.create(me, R.string.alert_cant_activate_promo1));
												dialog.show();
												App.getInstance().sendUserActionLog("Promo1", "activate", "failed", "");
											})
											.subscribe(new SuccessSubscriber<ServerResponse>(OnErrorAction.Nothing) {
												@Override
												public void onSuccess(ServerResponse response) {
													App.SystemLog(response.getContent());
													// A response that arrives but is not successful is
													// only written to the system log; the user sees no
													// message.
													if (response.isSuccess()) {
														App.getInstance().sendUserActionLog("Promo1", "activate", "success", "");
														billingPlugin.setUnlimTrial();
													}
												}
											});
								}
								// Date.MAX_DATE is passed as the purchase date, so the report
								// stays marked as bought with no practical end.
								if (secretCode.equals("excel1"))
									billingPlugin.setSimpleExcelReportPurchasedBy(Date.MAX_DATE);
							}).show();
					break;
			}
		});
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setWindow(getWindow());
		toolbar.setTypeface(App.getMediumTypeface());
		toolbar.config(config);
		// Starting values are applied only after the toolbar is set up, and this is the final step
		// of onCreate.
		onViewCreated(savedInstanceState);
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing animation replaces the default one.
		overridePendingTransition(R.anim.on_top_activity_close_enter, R.anim.on_top_activity_close_exit);
	}

	/**
	 * Set in onStart and released in onStop; onStop relies on onStart having run first, which the
	 * activity lifecycle guarantees.
	 */
	private Subscription appBusSubs;

	@Override
	protected void onStart() {
		super.onStart();
		// MainActivity is stopped under this screen and does not hear the bus, so the restart that
		// the "reset" code asks for is made here.
		appBusSubs = AppBus.subscribe(event -> {
			if (event.getEvent().equals(BusEvent.RESTART_APPLICATION)) restart();
		});
	}

	@Override
	protected void onStop() {
		appBusSubs.unsubscribe();
		super.onStop();
	}

	/**
	 * Resets the app, closes this screen and opens InitializeActivity with no transition
	 * animation, as BackupActivity does after a restore.
	 */
	private void restart() {
		// App state is reset first, then this screen is finished before InitializeActivity starts,
		// so no stale settings screen stays on the back stack.
		App.getInstance().reset();
		me.finish();
		startActivity(new Intent(me, InitializeActivity.class));
		overridePendingTransition(R.anim.default_no_anim, R.anim.default_no_anim);
	}

	private Switch swShowCents, swPwdEnable, swUpdCurRatesEnable, swMoveIcons, swEnableNotification, swEnableSmsNotification;

	/**
	 * Looks up the six switches and the user-id label, then applies the medium typeface to
	 * headings and the regular typeface to item labels.
	 */
	private void onViewCreate(Bundle savedInstanceState) {
		swShowCents = (Switch) findViewById(R.id.sw_show_cents);
		swPwdEnable = (Switch) findViewById(R.id.sw_set_password);
		swUpdCurRatesEnable = (Switch) findViewById(R.id.sw_set_enable_upd_currency_rates);
		swMoveIcons = (Switch) findViewById(R.id.sw_set_enable_move_icons);
		swEnableNotification = (Switch) findViewById(R.id.sw_set_enable_notification);
		swEnableSmsNotification = (Switch) findViewById(R.id.sw_set_enable_sms_notification);

		TextView userId = (TextView) findViewById(R.id.userId);
		userId.setText("Id: " + controller.getUserUid());

		Typeface tfMedium = App.getMediumTypeface();
		Utils.setTypeface(me, R.id.label_main, tfMedium);
		Utils.setTypeface(me, R.id.label_notify, tfMedium);
		Typeface tfReg = App.getRegularTypeface();
		Utils.setTypeface(me, R.id.label1, tfReg);
		Utils.setTypeface(me, R.id.comment1, tfReg);
		Utils.setTypeface(me, R.id.label2, tfReg);
		Utils.setTypeface(me, R.id.label3, tfReg);
		Utils.setTypeface(me, R.id.label4, tfReg);
		Utils.setTypeface(me, R.id.label5, tfReg);
		Utils.setTypeface(me, R.id.label6, tfReg);
		userId.setTypeface(tfReg);
	}

	/**
	 * Each switch is checked before its listener is attached, so loading stored values does not
	 * write them back, open the password dialog or request the SMS permission.
	 */
	private void onViewCreated(Bundle savedInstanceState) {
		swShowCents.setChecked(settingsModule.isShowAmountsWithCents());
		swShowCents.setOnCheckedChangeListener(this);
		swPwdEnable.setChecked(settingsModule.isEnablePwd());
		swPwdEnable.setOnCheckedChangeListener(this);
		swUpdCurRatesEnable.setChecked(settingsModule.isEnableUpdateCurrencyRates());
		swUpdCurRatesEnable.setOnCheckedChangeListener(this);
		swMoveIcons.setChecked(settingsModule.isEnableSaveTransactByMoveIcon());
		swMoveIcons.setOnCheckedChangeListener(this);
		swEnableNotification.setChecked(settingsModule.isEnableNotification());
		swEnableNotification.setOnCheckedChangeListener(this);
		swEnableSmsNotification.setChecked(settingsModule.isSmsParserEnable());
		swEnableSmsNotification.setOnCheckedChangeListener(this);
	}


	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		switch (compoundButton.getId()) {
			case R.id.sw_show_cents:
				settingsModule.setShowAmountsWithCents(checked);
				break;
			case R.id.sw_set_password:
				// Checking opens the password dialog; unchecking clears the stored password at
				// once, with no confirmation.
				if (checked) {
					trySetPwd();
				} else {
					securityPlugin.clearUserPwd();
				}
				break;
			case R.id.sw_set_enable_upd_currency_rates:
				settingsModule.setEnableUpdateCurrencyRates(checked);
				break;
			case R.id.sw_set_enable_move_icons:
				settingsModule.setEnableSaveTransactByMoveIcon(checked);
				// A bus event is broadcast so screens that use the save-by-moving-icons mode can
				// react to the change.
				AppBus.send(BusEvent.obtain("UserChangeSaveTranType"));
				break;
			case R.id.sw_set_enable_notification: {
				// AlarmManager.cancel only removes an alarm whose PendingIntent has the same
				// receiver, action and request code, so these three values must match wherever the
				// reminder is scheduled.
				if (!checked) {
					AlarmManager alarmManager = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
					if (null != alarmManager) {
						Intent intent = new Intent(me, NotifyReceiver.class);
						intent.setAction("com.meldeza.REMEMBER_INSERT_COST");
						int requestCode = 0;
						PendingIntent pendingIntent = PendingIntent.getBroadcast(me, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						alarmManager.cancel(pendingIntent);
						// The PendingIntent is also cancelled itself, so no copy of it stays
						// registered in the system.
						pendingIntent.cancel();
					}
					// The stored flag is turned off even when no AlarmManager could be obtained.
					settingsModule.setEnableNotification(false);
					App.getInstance().sendUserActionLog("NotifyReceiver", "REMEMBER_INSERT_COST", "disable", "by user");
				} else {
					settingsModule.setEnableNotification(true);
					App.getInstance().sendUserActionLog("NotifyReceiver", "REMEMBER_INSERT_COST", "enable", "by user");
				}
			}
			break;
			case R.id.sw_set_enable_sms_notification:
				// Turning the switch off applies at once; turning it on goes through the
				// permission check first.
				if (!checked) {
					settingsModule.setSmsParserEnable(false);
				} else {
					tryEnableSmsNotification();
				}

		}
	}

	private void trySetPwd() {
		// onComplete stores the entered password; the switch has already been checked by the user.
		new SetPwdDialog(me, new SetPwdDialog.Listener() {
			@Override
			public void onComplete(String pwd) {
				securityPlugin.setUserPwd(pwd);
			}

			@Override
			public void onCancel() {
				// unchecking the switch clears the password, so the previous one is restored afterwards
				String pwd = securityPlugin.getUserPwd();
				swPwdEnable.setChecked(false);
				securityPlugin.setUserPwd(pwd);
			}
		}).show();

	}

	/**
	 * Request code that lets onRequestPermissionsResult tell this SMS request apart from others.
	 */
	private static final int READ_SMS_GRANTED_REQ = 200;

	/**
	 * When a permission is missing, the switch stays checked but the stored flag is unchanged
	 * until the permission result arrives.
	 */
	private void tryEnableSmsNotification() {
		if (AppHelper.noSmsPermission(me)) {
			ActivityCompat.requestPermissions(me, AppHelper.smsPermissionList(), READ_SMS_GRANTED_REQ);
		} else {
			settingsModule.setSmsParserEnable(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case READ_SMS_GRANTED_REQ:
				// An empty result array counts as a denial. Only the first result is checked, and
				// a grant calls tryEnableSmsNotification again, which re-checks the permissions
				// before storing true.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					tryEnableSmsNotification();
				} else {
					// Unchecking fires onCheckedChanged, which stores false for the SMS parser, so
					// the switch and the setting stay in agreement.
					swEnableSmsNotification.setChecked(false);
				}
				break;
		}
	}
}
