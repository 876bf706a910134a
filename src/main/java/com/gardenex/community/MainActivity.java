package com.gardenex.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The app's one activity. It shows the login screen, then the hall: the nine-grid, the dock, the
 * ticker and the panels. Community modules and games open over the hall. The screens are built in
 * code, and the hall's state is the CommunityShell.
 */
public final class MainActivity extends Activity {
    private static final String SETTINGS = "zydt_settings";
    /** Each account's own avatar choice, keyed "username@origin" as PreviousInstall scopes it. */
    static final String AVATARS = "zydt_avatars";
    /** Suffix of the flag that marks an avatar choice not yet uploaded. */
    static final String AVATAR_PENDING = ":sync-pending";
    private static final String AGREED_VERSION = "agreement_version";
    private static final String NOTICE_VERSION = "agreement_notice_version";
    private static final String MESSAGE_SOUND = "message_sound";
    private static final long SYNC_MS = 15_000;
    private static final long POLL_RETRY_MS = 5_000;
    private static final long MAX_CARTRIDGE_BYTES = 64L * 1024 * 1024;
    private static final long MAX_PREVIEW_BYTES = 2L * 1024 * 1024;
    private static final int INK = 0xFF1F3550;
    private static final int MUTED = 0xFF5F7592;
    private static final int ERROR = 0xFFC62828;
    private static final int LIGHT = 0xFFE8F2FF;
    private static final int ACCENT = 0xFF1E6FD9;

    /** Does one download, reporting (file, percent), and returns what it installed. */
    private interface Transfer<T> {
        T run(PackageTransfer.Task task, BiConsumer<Integer, Integer> progress) throws Exception;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newCachedThreadPool();
    private final Runnable sync = this::syncMail;
    private final Runnable pollRetry = this::startAnnouncementPoll;
    private AccountVault vault;
    private SharedPreferences settings;
    private SharedPreferences avatars;
    private File cartridges;
    private CommunityModules modules;
    private CommunityShell shell;
    private FrameLayout root;
    private boolean resumed;
    private ToneGenerator tone;

    private CommunityApi.AgreementConfig agreements = new CommunityApi.AgreementConfig();
    private boolean agreementsLoaded;
    private boolean registering;
    private AccountVault.SavedAccount selectedAccount;
    private CheckBox agreeBox;
    private TextView loginStatus;
    private Button submitButton;

    private CommunityApi.AuthResult session;
    /** Changes whenever the hall is entered or left, so late results of an older hall are dropped. */
    private volatile int hallGeneration;
    private List<CommunityApi.GridGame> games = Collections.emptyList();
    private int[] cells = new int[0];
    private int page;
    private LinearLayout grid;
    private TextView pageLabel;
    private View pager;
    private FrameLayout promotion;
    private FrameLayout dock;
    private ImageView avatarView;
    private TextView nameView;
    private UiWidgets.HallMailButton mailButton;
    private TickerPlayback ticker;
    private PopupWindow menu;
    private HallNoticePanel notice;
    private HallProfilePanel.ProfileHandle profile;
    private CommunityApi.PlayerProfile playerProfile;
    private HallDownloadPanel downloadPanel;
    private PackageTransfer.Task download;
    private CommunityApi.AnnouncementSnapshot announcements;
    private String revision = "";
    private CancellationSignal poll;
    private CommunityApi.MailStatus mailStatus;
    private CommunityModule communityModule;
    private Dialog communityDialog;

    private View gameLayer;
    private AndroidGameDevice device;
    private PoolFullscreenPreview pool;
    private FullscreenConversations chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vault = new AccountVault(this);
        settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        avatars = getSharedPreferences(AVATARS, MODE_PRIVATE);
        migratePreviousInstall();
        modules = new CommunityModules(this);
        shell = new CommunityShell();
        root = new FrameLayout(this);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (chat != null) chat.view().setImeInset(imeInset(insets));
            return insets;
        });
        setContentView(root);
        if (CommunityApi.hasSessionToRestore(vault)) {
            restoreSession();
        } else {
            showMaopaoLoginScreen();
        }
    }

    /** Each step keeps its own guard, so running them at every start changes things only once. */
    private void migratePreviousInstall() {
        for (String storage : new String[] {AccountVault.STORAGE, SETTINGS, AVATARS, "zydt_ticker_progress"}) {
            PreviousInstall.movePreferences(this, storage);
        }
        // Avatar values must be indices before they are scoped, because scoping reads them as ints.
        PreviousInstall.migrateAvatarIndices(avatars, AVATAR_PENDING);
        PreviousInstall.scopeAvatarChoices(avatars, AVATAR_PENDING, vault.savedAccounts());
        cartridges = PreviousInstall.cartridges(this);
        PreviousInstall.migratePackageNames(cartridges);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        shell.apply(CommunityShell.FOREGROUND);
        if (session != null) startHallForeground();
    }

    @Override
    protected void onPause() {
        resumed = false;
        shell.apply(CommunityShell.BACKGROUND);
        if (session != null) stopHallForeground();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (session != null) leaveHall();
        if (tone != null) tone.release();
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        switch (shell.backAction(menu != null && menu.isShowing(), shell.dock() != CommunityShell.ACTIONS)) {
            case CommunityShell.BACK_CHAT_LIST:
                if (!chat.view().showConversationList()) closeChat();
                break;
            case CommunityShell.BACK_CLOSE_CHAT:
                closeChat();
                break;
            case CommunityShell.BACK_ASK_GAME:
                if (pool == null || !pool.onGameBackRequested()) askLeaveGame();
                break;
            case CommunityShell.BACK_CLOSE_MENU:
                menu.dismiss();
                break;
            case CommunityShell.BACK_DISMISS_DOCK:
                cancelDownload();
                setDock(CommunityShell.ACTIONS);
                break;
            case CommunityShell.BACK_SHOW_LOGOUT:
                setDock(CommunityShell.LOGOUT);
                break;
            default:
                super.onBackPressed();
        }
    }

    /** The window of the open community dialog, so toasts show above it; null when none is open. */
    Window communityToastWindow() {
        return communityDialog != null && communityDialog.isShowing() ? communityDialog.getWindow() : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Start and login

    private void restoreSession() {
        root.removeAllViews();
        root.addView(new UiWidgets.DreamySkyBackgroundView(this), match());
        TextView status = text(16, INK, false);
        status.setText("正在恢复登录…");
        root.addView(status, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        worker.execute(() -> {
            CommunityApi.AuthResult restored = CommunityApi.restoreActiveSession(vault);
            ui(() -> {
                if (restored != null) enterHall(restored);
                else showMaopaoLoginScreen();
            });
        });
    }

    private void showMaopaoLoginScreen() {
        root.removeAllViews();
        root.setBackground(null);
        // The motion views draw only the moving parts, so the same art lies under them, cropped the
        // same way.
        Bitmap art = BitmapFactory.decodeResource(getResources(),
                registering ? R.drawable.login_jianghu_sunset : R.drawable.login_game_world);
        ImageView base = new ImageView(this);
        base.setScaleType(ImageView.ScaleType.CENTER_CROP);
        base.setImageBitmap(art);
        root.addView(base, match());
        root.addView(registering ? new LoginJianghuMotionView(this, art) : new LoginHeroMotionView(this, art), match());

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setBackground(new UiWidgets.LoginFormSurface(getResources().getDisplayMetrics().density));
        // The sheet fades out over its lowest 98dp, so the form ends above that.
        form.setPadding(dp(24), dp(22), dp(24), dp(98));
        TextView title = text(22, INK, true);
        title.setText(registering ? "注册账号" : "账号登录");
        form.addView(title);

        EditText username = field("账号", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout accountRow = fieldRow(R.drawable.ic_user_round, username);
        form.addView(accountRow, rowParams(14));
        LinearLayout dropdown = new LinearLayout(this);
        dropdown.setOrientation(LinearLayout.VERTICAL);
        dropdown.setVisibility(View.GONE);
        form.addView(dropdown);

        EditText password = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout passwordRow = fieldRow(R.drawable.ic_lock_round, password);
        ImageView eye = icon(R.drawable.ic_eye_closed, "显示密码");
        eye.setOnClickListener(view -> {
            boolean hidden = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            password.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length());
            eye.setImageResource(hidden ? R.drawable.ic_eye_open : R.drawable.ic_eye_closed);
            eye.setContentDescription(hidden ? "隐藏密码" : "显示密码");
        });
        passwordRow.addView(eye, new LinearLayout.LayoutParams(dp(40), dp(40)));
        form.addView(passwordRow, rowParams(10));

        CheckBox remember = checkBox("记住密码");
        form.addView(remember, rowParams(6));
        List<AccountVault.SavedAccount> saved = registering
                ? Collections.emptyList() : vault.savedAccounts();
        if (!saved.isEmpty()) {
            ImageView chevron = icon(R.drawable.ic_chevron_round, "已保存的账号");
            chevron.setOnClickListener(view -> {
                boolean open = dropdown.getVisibility() != View.VISIBLE;
                dropdown.setVisibility(open ? View.VISIBLE : View.GONE);
                chevron.setRotation(open ? 180f : 0f);
            });
            accountRow.addView(chevron, new LinearLayout.LayoutParams(dp(40), dp(40)));
            for (AccountVault.SavedAccount account : saved) {
                TextView row = text(15, INK, false);
                row.setText(account.nickname == null || account.nickname.isEmpty()
                        || account.nickname.equals(account.username)
                        ? account.username : account.username + "（" + account.nickname + "）");
                row.setPadding(dp(44), dp(9), dp(8), dp(9));
                row.setOnClickListener(new SavedAccountRowListener(
                        this, account, username, remember, password, dropdown, chevron));
                dropdown.addView(row);
            }
        }

        agreeBox = checkBox("我已阅读并同意");
        agreeBox.setChecked(settings.getInt(AGREED_VERSION, 0) >= agreements.agreementVersion);
        form.addView(agreeBox, rowParams(2));
        LinearLayout agreement = new LinearLayout(this);
        agreement.addView(link(agreements.termsTitle, () -> showAgreement(agreements.termsTitle, agreements.termsContent)));
        agreement.addView(link(agreements.privacyTitle, () -> showAgreement(agreements.privacyTitle, agreements.privacyContent)));
        form.addView(agreement);

        loginStatus = text(13, ERROR, false);
        loginStatus.setVisibility(View.GONE);
        form.addView(loginStatus, rowParams(4));
        submitButton = new Button(this);
        submitButton.setText(registering ? "注册并登录" : "登录");
        submitButton.setOnClickListener(view -> submit(username, password, remember));
        form.addView(submitButton, rowParams(8));

        LinearLayout footer = new LinearLayout(this);
        footer.addView(link(registering ? "已有账号，去登录" : "注册新账号", () -> {
            registering = !registering;
            selectedAccount = null;
            showMaopaoLoginScreen();
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        footer.addView(link("找回密码", () -> HallProfilePanel.showPasswordRecovery(this)));
        form.addView(footer, rowParams(6));
        root.addView(form, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        loadAgreements();
    }

    /** A saved-account row was picked: it fills the form and the login goes to that account's server. */
    void pickSavedAccount(AccountVault.SavedAccount account,
            EditText usernameField, CheckBox rememberBox, EditText passwordField, LinearLayout dropdown,
            ImageView chevron, View row) {
        selectedAccount = account;
        usernameField.setText(account.username);
        usernameField.setSelection(usernameField.length());
        passwordField.setText(vault.rememberedPassword(account));
        rememberBox.setChecked(account.passwordRemembered);
        dropdown.setVisibility(View.GONE);
        chevron.setRotation(0f);
    }

    private void loadAgreements() {
        if (agreementsLoaded) return;
        agreementsLoaded = true;
        worker.execute(() -> {
            CommunityApi.AgreementConfig loaded = CommunityApi.fetchAgreements(vault);
            ui(() -> {
                agreements = loaded;
                // A newer version needs consent again, and its summary shows once.
                if (agreeBox != null && settings.getInt(AGREED_VERSION, 0) < loaded.agreementVersion) {
                    agreeBox.setChecked(false);
                }
                if (loaded.agreementVersion > settings.getInt(NOTICE_VERSION, 0)) {
                    settings.edit().putInt(NOTICE_VERSION, loaded.agreementVersion).apply();
                    if (session == null) showAgreement("协议更新", loaded.agreementUpdateSummary);
                }
            });
        });
    }

    private void showAgreement(String title, String content) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(content)
                .setPositiveButton("知道了", null).show();
    }

    private void submit(EditText usernameField, EditText passwordField, CheckBox rememberBox) {
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            showLoginError("请输入账号和密码");
            return;
        }
        if (!agreeBox.isChecked()) {
            showLoginError("请先阅读并同意" + agreements.termsTitle + "和" + agreements.privacyTitle);
            return;
        }
        boolean register = registering;
        if (register) {
            int invalid = NativeAuthRpc.validateRegistration(username, password);
            if (invalid != NativeAuthRpc.OK) {
                showLoginError(CommunityApi.authError(invalid, true));
                return;
            }
        }
        boolean remember = rememberBox.isChecked();
        AccountVault.SavedAccount remembered = register ? null : selectedAccount;
        int version = agreements.agreementVersion;
        loginStatus.setVisibility(View.GONE);
        submitButton.setEnabled(false);
        worker.execute(() -> {
            CommunityApi.AuthResult result =
                    CommunityApi.loginOrRegister(vault, register, username, password, remembered);
            if (result.ok) {
                // An offline login was checked against the vault and leaves it as it was.
                if (!result.offlineVaultVerified) vault.rememberLogin(result, username, password, remember);
                CommunityApi.rememberActiveSession(vault, result);
            }
            ui(() -> {
                submitButton.setEnabled(true);
                if (!result.ok) {
                    showLoginError(result.error);
                    return;
                }
                settings.edit().putInt(AGREED_VERSION, version).apply();
                registering = false;
                enterHall(result);
            });
        });
    }

    private void showLoginError(String message) {
        loginStatus.setText(message);
        loginStatus.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------------------------------------
    // The hall

    private void enterHall(CommunityApi.AuthResult result) {
        session = result;
        hallGeneration++;
        applyAvatarChoice(result);
        shell.apply(result.offlineVaultVerified ? CommunityShell.ENTER_OFFLINE : CommunityShell.ENTER_ONLINE);
        buildHall();
        loadCatalog();
        if (resumed) startHallForeground();
    }

    private void buildHall() {
        root.removeAllViews();
        root.setBackground(UiWidgets.frostedHallBackground(getResources().getDisplayMetrics().density));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(14), dp(10), dp(14), dp(6));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        avatarView = new ImageView(this);
        avatarView.setContentDescription("我的头像");
        top.addView(avatarView, new LinearLayout.LayoutParams(dp(42), dp(42)));
        nameView = text(15, LIGHT, true);
        nameView.setPadding(dp(10), 0, dp(10), 0);
        top.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        View.OnClickListener openMenu = view -> menu = HallMenuPopup.show(avatarView, this::openProfile, this::openAbout);
        avatarView.setOnClickListener(openMenu);
        nameView.setOnClickListener(openMenu);
        mailButton = null;
        if (!session.offlineVaultVerified) {
            mailButton = new UiWidgets.HallMailButton(this);
            mailButton.setOnClickListener(view -> openApp(CommunityApi.MESSAGES_APP_ID));
            top.addView(mailButton, new LinearLayout.LayoutParams(dp(48), dp(44)));
        }
        column.addView(top);
        refreshTopBar();

        promotion = new FrameLayout(this);
        promotion.setVisibility(View.GONE);
        column.addView(promotion, rowParams(8));
        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        column.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout pages = new LinearLayout(this);
        pages.setGravity(Gravity.CENTER);
        pages.addView(hallButton("‹", view -> showPage(page - 1)));
        pageLabel = text(13, LIGHT, false);
        pageLabel.setPadding(dp(14), 0, dp(14), 0);
        pages.addView(pageLabel);
        pages.addView(hallButton("›", view -> showPage(page + 1)));
        pager = pages;
        column.addView(pages, rowParams(4));
        dock = new FrameLayout(this);
        column.addView(dock, rowParams(6));
        root.addView(column, match());

        ticker = null;
        if (!session.offlineVaultVerified) {
            ticker = new TickerPlayback(this, session.username,
                    () -> HallProfilePanel.showTickerMessage(this, ticker.text()));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            params.topMargin = dp(58);
            root.addView(ticker.view, params);
        }
        renderDock();
        renderGrid();
    }

    private void refreshTopBar() {
        UiWidgets.showAvatarPreset(avatarView, session.avatarIndex, session.profileUid);
        nameView.setText(session.offlineVaultVerified
                ? session.nickname + "\n离线模式"
                : session.nickname + "\nVIP " + session.vipLevel + " · K币 " + session.availableCoins);
    }

    private void loadCatalog() {
        CommunityApi.AuthResult hall = session;
        int generation = hallGeneration;
        worker.execute(() -> {
            CommunityApi.HallCatalog live = CommunityApi.fetchLiveHallCatalog(hall);
            List<CommunityApi.GridGame> list = live != null ? live.games
                    : CommunityApi.fetchNineGrid(vault, hall.offlineVaultVerified);
            int[] layout = live != null ? live.cells : NativeCatalog.layout(list, Collections.emptyMap());
            ui(() -> {
                if (generation != hallGeneration) return;
                hall.hallCatalog = live;
                games = list;
                cells = layout;
                page = 0;
                renderGrid();
                showPromotion(live == null ? null : live.promotion);
            });
        });
    }

    private void showPage(int index) {
        page = index;
        renderGrid();
    }

    private void renderGrid() {
        grid.removeAllViews();
        int pages = Math.max(1, (cells.length + 8) / 9);
        page = Math.max(0, Math.min(page, pages - 1));
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int column = 0; column < 3; column++) {
                int cell = page * 9 + row * 3 + column;
                View tile = cell < cells.length && cells[cell] >= 0
                        ? tile(games.get(cells[cell])) : new Space(this);
                line.addView(tile, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            }
            grid.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        pager.setVisibility(pages > 1 ? View.VISIBLE : View.GONE);
        pageLabel.setText((page + 1) + " / " + pages);
    }

    private View tile(CommunityApi.GridGame game) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        FrameLayout plate = new FrameLayout(this);
        View shadow = new View(this);
        shadow.setBackground(UiWidgets.gameIconGroundShadow());
        plate.addView(shadow, new FrameLayout.LayoutParams(dp(54), dp(10), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        TextView glyph = text(28, Color.WHITE, false);
        glyph.setGravity(Gravity.CENTER);
        glyph.setText(game.iconGlyph);
        glyph.setBackground(UiWidgets.gameIconSurface(density, accent(game.iconBgHex), !game.placeholder));
        FrameLayout.LayoutParams icon = new FrameLayout.LayoutParams(dp(60), dp(60), Gravity.CENTER_HORIZONTAL);
        icon.bottomMargin = dp(6);
        plate.addView(glyph, icon);
        tile.addView(plate, new LinearLayout.LayoutParams(dp(64), dp(70)));
        TextView title = text(13, LIGHT, false);
        title.setText(game.title);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER);
        tile.addView(title);
        tile.setContentDescription(game.title);
        tile.setOnClickListener(view -> openTile(game));
        tile.setOnLongClickListener(view -> {
            showGameInfo(game);
            return true;
        });
        return tile;
    }

    private static int accent(String hex) {
        try {
            return Color.parseColor(hex);
        } catch (IllegalArgumentException malformed) {
            return 0xFF1976D2;
        }
    }

    /** The status reads the installed files, so it is worked out off the main thread. */
    private void showGameInfo(CommunityApi.GridGame game) {
        worker.execute(() -> {
            String status = downloadStatus(game);
            ui(() -> HallProfilePanel.showGameInfo(this, game.title, game.category, game.version,
                    game.summary, status, game.downloadFiles));
        });
    }

    private String downloadStatus(CommunityApi.GridGame game) {
        if (game.isNativeCommunityApp()) return null;
        if (game.isCommunityModule()) return modules.installedVersion(game.appId) > 0 ? "已安装" : "未安装";
        if (game.placeholder && game.previewBytes <= 0) return "暂未开放";
        if (installedCartridge(game) != null) return "已下载";
        return game.downloadPath.isEmpty() ? "暂无可下载的文件" : "未下载";
    }

    private void showPromotion(CommunityApi.PromotionBanner banner) {
        promotion.removeAllViews();
        promotion.setVisibility(banner == null ? View.GONE : View.VISIBLE);
        if (banner == null) return;
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImageResource(R.drawable.hall_promotion_sunshine_farm);
        promotion.addView(art, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(96)));
        TextView caption = text(14, Color.WHITE, true);
        caption.setText(banner.subtitle.isEmpty() ? banner.title : banner.title + "\n" + banner.subtitle);
        caption.setShadowLayer(4, 0, 1, 0xC0000000);
        caption.setPadding(dp(12), 0, dp(12), dp(8));
        promotion.addView(caption, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        promotion.setContentDescription(banner.title);
        promotion.setOnClickListener(view -> openApp(banner.appId));
        if (banner.imageUrl == null) return;
        int generation = hallGeneration;
        worker.execute(() -> {
            Bitmap image = CommunityApi.fetchPromotionArtwork(banner.imageUrl);
            ui(() -> {
                if (image != null && generation == hallGeneration) art.setImageBitmap(image);
            });
        });
    }

    private void openApp(String appId) {
        for (CommunityApi.GridGame game : games) {
            if (game.appId.equals(appId)) {
                openTile(game);
                return;
            }
        }
    }

    private void openTile(CommunityApi.GridGame game) {
        if (CommunityApi.ANNOUNCEMENTS_APP_ID.equals(game.appId)) openAnnouncements();
        else if (CommunityApi.SETTINGS_APP_ID.equals(game.appId)) openSettings();
        else if (game.isCommunityModule()) openCommunityApp(game);
        else openGame(game);
    }

    private void setDock(int dockPage) {
        shell.setDock(dockPage);
        renderDock();
    }

    private void renderDock() {
        dock.removeAllViews();
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        switch (shell.dock()) {
            case CommunityShell.LOGOUT:
                TextView question = text(14, LIGHT, false);
                question.setText("确定退出当前账号？");
                row.addView(question, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(hallButton("取消", view -> setDock(CommunityShell.ACTIONS)));
                row.addView(hallButton("退出登录", view -> logout()));
                break;
            case CommunityShell.DOWNLOAD:
                if (downloadPanel != null) dock.addView(downloadPanel);
                return;
            default:
                row.addView(hallButton("公告", view -> openAnnouncements()));
                row.addView(hallButton("设置", view -> openSettings()));
                row.addView(hallButton("退出", view -> setDock(CommunityShell.LOGOUT)));
        }
        dock.addView(row);
    }

    private void logout() {
        CommunityApi.AuthResult ending = session;
        // Forgotten at once, so a restart can no longer restore it; the server is told meanwhile.
        CommunityApi.forgetActiveSession(vault, ending);
        leaveHall();
        shell = new CommunityShell();
        if (resumed) shell.apply(CommunityShell.FOREGROUND);
        showMaopaoLoginScreen();
        worker.execute(() -> CommunityApi.logout(ending));
    }

    private void leaveHall() {
        // The game closes first: closing it restarts the announcement poll, which stopping ends.
        closeGame();
        stopHallForeground();
        hallGeneration++;
        closeCommunityDialog();
        cancelDownload();
        if (menu != null) menu.dismiss();
        if (notice != null) notice.dismiss();
        if (profile != null) profile.dismiss();
        session = null;
        ticker = null;
        mailStatus = null;
        announcements = null;
        playerProfile = null;
        revision = "";
        games = Collections.emptyList();
        cells = new int[0];
    }

    private void startHallForeground() {
        LiveAvatars.foreground(session, true);
        if (ticker != null) ticker.view.setForeground(true);
        if (mailButton != null && mailStatus != null) {
            mailButton.setState(mailStatus.unread, mailStatus.privateUnread, true);
        }
        setGameActive(chat == null);
        if (chat != null) chat.setForeground(true);
        syncMail();
        startAnnouncementPoll();
    }

    private void stopHallForeground() {
        LiveAvatars.foreground(session, false);
        if (ticker != null) ticker.view.setForeground(false);
        if (mailButton != null && mailStatus != null) {
            mailButton.setState(mailStatus.unread, mailStatus.privateUnread, false);
        }
        setGameActive(false);
        if (chat != null) chat.setForeground(false);
        main.removeCallbacks(sync);
        cancelPoll();
    }

    /** Renews presence and polls the mail status while the hall is online and in front. */
    private void syncMail() {
        main.removeCallbacks(sync);
        CommunityApi.AuthResult hall = session;
        if (hall == null || !shell.canSync()) return;
        int generation = hallGeneration;
        worker.execute(() -> {
            CommunityApi.renewHallPresence(hall, () -> generation == hallGeneration);
            CommunityApi.MailStatus status = CommunityApi.fetchMailStatus(hall);
            ui(() -> {
                if (status != null && generation == hallGeneration) onMailStatus(status);
            });
        });
        main.postDelayed(sync, SYNC_MS);
    }

    private void onMailStatus(CommunityApi.MailStatus now) {
        int changes = CommunityShell.mailChanges(mailStatus, now);
        mailStatus = now;
        if ((changes & CommunityShell.MAIL_SITE_CHANGED) != 0 && mailButton != null) {
            mailButton.setState(now.unread, now.privateUnread, resumed);
        }
        if ((changes & (CommunityShell.MAIL_SITE_CHANGED | CommunityShell.MAIL_BADGE_CHANGED)) != 0
                && communityToastWindow() != null) {
            communityModule.refresh(communityDialog);
        }
        if ((changes & CommunityShell.MAIL_CHAT_CHANGED) != 0) updateGameAlert();
        if ((changes & CommunityShell.MAIL_NEW) != 0) {
            CommunityToast.show(this, "收到新消息");
            if (settings.getBoolean(MESSAGE_SOUND, true)) {
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
                tone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Announcements and the ticker

    /** One long-poll at a time; a new one replaces the old, for example when the game changes. */
    private void startAnnouncementPoll() {
        cancelPoll();
        CommunityApi.AuthResult hall = session;
        if (hall == null || ticker == null || !resumed) return;
        CancellationSignal signal = new CancellationSignal();
        poll = signal;
        String since = revision;
        BigInteger cursor = ticker.cursor();
        String game = ticker.gameAppId();
        worker.execute(() -> {
            CommunityApi.AnnouncementSnapshot snapshot =
                    CommunityApi.fetchAnnouncements(hall, since, cursor, game, signal);
            ui(() -> {
                if (poll != signal) return;
                if (snapshot == null) {
                    main.postDelayed(pollRetry, POLL_RETRY_MS);
                    return;
                }
                revision = snapshot.revision;
                ticker.accept(snapshot);
                if (!snapshot.unchanged) showAnnouncements(snapshot);
                startAnnouncementPoll();
            });
        });
    }

    private void cancelPoll() {
        main.removeCallbacks(pollRetry);
        if (poll != null) {
            poll.cancel();
            poll = null;
        }
    }

    private void showAnnouncements(CommunityApi.AnnouncementSnapshot snapshot) {
        announcements = snapshot;
        if (notice != null && notice.isShowing()) notice.setItems(noticeItems(snapshot));
    }

    private static List<HallNoticePanel.Item> noticeItems(CommunityApi.AnnouncementSnapshot snapshot) {
        List<HallNoticePanel.Item> items = new ArrayList<>();
        if (snapshot == null) return items;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        for (CommunityApi.Announcement item : snapshot.pending) {
            items.add(new HallNoticePanel.Item(item.id, item.title, item.body,
                    format.format(new Date(item.publishedAtSeconds * 1000)), true));
        }
        for (CommunityApi.Announcement item : snapshot.history) {
            items.add(new HallNoticePanel.Item(item.id, item.title, item.body,
                    format.format(new Date(item.publishedAtSeconds * 1000)), false));
        }
        return items;
    }

    private void openAnnouncements() {
        if (notice != null && notice.isShowing()) return;
        CommunityApi.AuthResult hall = session;
        HallNoticePanel panel = HallNoticePanel.show(this, noticeItems(announcements), 0, id -> {
            worker.execute(() -> {
                CommunityApi.AnnouncementSnapshot snapshot = hall.offlineVaultVerified
                        ? null : CommunityApi.acknowledgeAnnouncement(hall, id);
                ui(() -> {
                    if (snapshot != null && hall == session) showAnnouncements(snapshot);
                    else if (notice != null) notice.showAcknowledgeError(id, "提交失败，请稍后重试");
                });
            });
        });
        notice = panel;
        panel.setOnDismissListener(dialog -> {
            if (notice == panel) notice = null;
        });
    }

    private void openSettings() {
        HallProfilePanel.showSettings(this, settings.getBoolean(MESSAGE_SOUND, true),
                enabled -> settings.edit().putBoolean(MESSAGE_SOUND, enabled).apply());
    }

    // ---------------------------------------------------------------------------------------------
    // Menu: profile and about

    private void openAbout() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // The about panel shows without a version.
        }
        CommunityApi.HallCatalog catalog = session.hallCatalog;
        HallProfilePanel.showAbout(this, version, catalog != null
                ? catalog.aboutDescription : CommunityApi.HallCatalog.DEFAULT_ABOUT_DESCRIPTION);
    }

    private void openProfile() {
        CommunityApi.AuthResult hall = session;
        profile = HallProfilePanel.showProfile(this, hall.username, hall.nickname, "", "android",
                this::chooseAvatar, this::editNickname, this::chooseGender, this::chooseBirthday);
        showProfileAvatar();
        if (playerProfile != null) fillProfile(playerProfile);
        loadProfile(hall);
    }

    private void loadProfile(CommunityApi.AuthResult hall) {
        worker.execute(() -> {
            CommunityApi.PlayerProfile loaded = CommunityApi.fetchPlayerProfile(hall);
            ui(() -> {
                if (loaded == null || hall != session) return;
                playerProfile = loaded;
                hall.profileUid = loaded.uid;
                fillProfile(loaded);
            });
        });
    }

    private void fillProfile(CommunityApi.PlayerProfile loaded) {
        if (profile == null || !profile.isShowing()) return;
        profile.setUid(loaded.uid);
        profile.setDemographics(loaded.gender, loaded.age);
        profile.setDetails(loaded.username, loaded.nickname, loaded.registeredAtSeconds <= 0 ? ""
                : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(loaded.registeredAtSeconds * 1000)),
                loaded.platform);
        showProfileAvatar();
    }

    private void showProfileAvatar() {
        ImageView image = new ImageView(this);
        if (UiWidgets.showAvatarPreset(image, session.avatarIndex, session.profileUid)) {
            profile.setAvatar(image.getDrawable());
        }
    }

    private void chooseAvatar() {
        LinearLayout gallery = new LinearLayout(this);
        gallery.setOrientation(LinearLayout.VERTICAL);
        Dialog[] chooser = new Dialog[1];
        LinearLayout row = null;
        for (HallAvatarChoice choice : HallAvatarChoice.GALLERY) {
            if (row == null || row.getChildCount() == 5) {
                row = new LinearLayout(this);
                gallery.addView(row);
            }
            ImageView image = new ImageView(this);
            choice.showIn(image);
            image.setContentDescription(choice.label);
            image.setPadding(dp(4), dp(4), dp(4), dp(4));
            image.setOnClickListener(view -> {
                chooser[0].dismiss();
                pickAvatar(choice.index);
            });
            row.addView(image, new LinearLayout.LayoutParams(0, dp(56), 1f));
        }
        chooser[0] = HallProfilePanel.showAvatarChooser(this, gallery);
    }

    private static String avatarKey(CommunityApi.AuthResult account) {
        return account.username.toLowerCase(Locale.ROOT) + "@" + account.accountOrigin();
    }

    /** A choice not yet uploaded wins and is uploaded; otherwise the server's (or saved) index is kept. */
    private void applyAvatarChoice(CommunityApi.AuthResult account) {
        String key = avatarKey(account);
        boolean pending = avatars.getBoolean(key + AVATAR_PENDING, false);
        if (avatars.contains(key) && (pending || account.offlineVaultVerified || !account.hasLoginAvatar)) {
            account.avatarIndex = avatars.getInt(key, account.avatarIndex);
        } else {
            avatars.edit().putInt(key, account.avatarIndex).apply();
        }
        if (pending && !account.offlineVaultVerified) uploadAvatar(account, account.avatarIndex);
    }

    private void pickAvatar(int index) {
        CommunityApi.AuthResult hall = session;
        hall.avatarIndex = index;
        avatars.edit().putInt(avatarKey(hall), index).putBoolean(avatarKey(hall) + AVATAR_PENDING, true).apply();
        refreshTopBar();
        uploadAvatar(hall, index);
    }

    private void uploadAvatar(CommunityApi.AuthResult account, int index) {
        worker.execute(() -> {
            int synced = account.offlineVaultVerified ? 0 : CommunityApi.syncAvatarIndex(account, index);
            if (synced > 0) CommunityApi.persistActiveSessionUpdate(account);
            ui(() -> {
                if (synced > 0) avatars.edit().remove(avatarKey(account) + AVATAR_PENDING).apply();
                else CommunityToast.show(this, "头像已保存在本机，联网后同步");
            });
        });
    }

    private void editNickname() {
        CommunityApi.AuthResult hall = session;
        HallProfilePanel.showNicknameEditor(this, hall.nickname, (editor, text) -> {
            editor.setSaving(true);
            worker.execute(() -> {
                CommunityApi.NicknameUpdate update = CommunityApi.updatePlayerNickname(hall, text.trim());
                if (update.error == null) {
                    hall.nickname = update.nickname;
                    CommunityApi.persistActiveSessionUpdate(hall);
                }
                ui(() -> {
                    editor.setSaving(false);
                    if (update.error != null) {
                        editor.showError(update.error);
                        return;
                    }
                    editor.dismiss();
                    if (hall == session) refreshTopBar();
                });
            });
        });
    }

    private void chooseGender() {
        Dialog[] chooser = new Dialog[1];
        chooser[0] = HallProfilePanel.showGenderChooser(this,
                playerProfile == null ? "" : playerProfile.gender, value -> {
                    chooser[0].dismiss();
                    saveProfileField("gender", value);
                });
    }

    private void chooseBirthday() {
        String current = playerProfile == null || playerProfile.birthDate.isEmpty() ? null : playerProfile.birthDate;
        Dialog[] chooser = new Dialog[1];
        chooser[0] = HallProfilePanel.showBirthdayChooser(this, current, value -> {
            chooser[0].dismiss();
            saveProfileField("birth_date", value);
        });
    }

    /** Saves one field, then reads the profile back, so a derived value such as the age shows too. */
    private void saveProfileField(String field, String value) {
        CommunityApi.AuthResult hall = session;
        worker.execute(() -> {
            JSONObject saved = CommunityApi.updateProfileField(hall, field, value);
            ui(() -> {
                if (saved == null) CommunityToast.show(this, "保存失败，请稍后重试");
                else loadProfile(hall);
            });
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Downloads, community modules and games

    private <T> void offerDownload(String title, List<String> files, Transfer<T> transfer, Consumer<T> done) {
        cancelDownload();
        PackageTransfer.Task task = new PackageTransfer.Task();
        HallDownloadPanel[] panel = new HallDownloadPanel[1];
        panel[0] = new HallDownloadPanel(this, () -> {
            cancelDownload();
            setDock(CommunityShell.ACTIONS);
        }, () -> startDownload(panel[0], title, files, task, transfer, done));
        panel[0].showConfirmation(title, files);
        downloadPanel = panel[0];
        download = task;
        setDock(CommunityShell.DOWNLOAD);
    }

    private <T> void startDownload(HallDownloadPanel panel, String title, List<String> files,
            PackageTransfer.Task task, Transfer<T> transfer, Consumer<T> done) {
        panel.showProgress(files, 1, 0);
        int[] shown = {1};
        worker.execute(() -> {
            T installed = null;
            try {
                installed = transfer.run(task, (file, percent) -> ui(() -> {
                    // A finished file shows 100 before the next one starts.
                    if (file > shown[0]) panel.showProgress(files, shown[0], 100);
                    shown[0] = file;
                    panel.showProgress(files, file, percent);
                }));
            } catch (Exception failed) {
                // A cancelled download also ends here; its panel is gone, so it reports nothing.
            }
            T result = installed;
            ui(() -> {
                if (downloadPanel != panel) return;
                downloadPanel = null;
                download = null;
                if (result == null) {
                    setDock(CommunityShell.ACTIONS);
                    CommunityToast.show(this, "《" + title + "》下载或校验失败，未安装");
                    return;
                }
                panel.showProgress(files, files.size(), 100);
                setDock(CommunityShell.ACTIONS);
                done.accept(result);
            });
        });
    }

    private void cancelDownload() {
        if (download != null) download.cancel();
        download = null;
        downloadPanel = null;
    }

    /** An installed module opens, also offline; a newer or missing one is offered for download first. */
    private void openCommunityApp(CommunityApi.GridGame game) {
        CommunityApi.AuthResult hall = session;
        worker.execute(() -> {
            int installed = modules.installedVersion(game.appId);
            ui(() -> {
                if (hall != session) return;
                if (installed > 0 && (hall.offlineVaultVerified || installed >= game.moduleVersion)) {
                    loadCommunityApp(game);
                    return;
                }
                String url = CommunityApi.moduleDownloadUrl(hall, game);
                if (url.isEmpty()) {
                    CommunityToast.show(this, hall.offlineVaultVerified
                            ? "联网登录后即可安装《" + game.title + "》" : "暂时无法获取《" + game.title + "》");
                    return;
                }
                offerDownload(game.title, game.downloadFiles, (task, progress) -> modules.install(
                        game.appId, game.moduleVersion, url, task, percent -> progress.accept(1, percent)),
                        this::openCommunityDialog);
            });
        });
    }

    private void loadCommunityApp(CommunityApi.GridGame game) {
        worker.execute(() -> {
            try {
                CommunityModule module = modules.load(game.appId);
                ui(() -> openCommunityDialog(module));
            } catch (Exception unavailable) {
                ui(() -> CommunityToast.show(this, "《" + game.title + "》暂时无法打开"));
            }
        });
    }

    private void openCommunityDialog(CommunityModule module) {
        if (session == null) return;
        closeCommunityDialog();
        communityModule = module;
        communityDialog = module.open(this, session, worker, () -> {
            closeCommunityDialog();
            CommunityToast.show(this, "社区应用出错，已关闭");
        });
        // A module may change the session's figures (the account module reads the K-coin balance).
        CommunityApi.AuthResult hall = session;
        if (communityDialog != null) communityDialog.setOnDismissListener(dialog -> {
            if (hall != session) return;
            refreshTopBar();
            worker.execute(() -> CommunityApi.persistActiveSessionUpdate(hall));
        });
    }

    private void closeCommunityDialog() {
        if (communityDialog != null) communityDialog.dismiss();
        communityDialog = null;
        communityModule = null;
    }

    /** The installed main file of a game, or null. */
    private File installedCartridge(CommunityApi.GridGame game) {
        if (game.release != null) {
            return game.release.installed(cartridges, game.appId) ? game.release.primary(cartridges, game.appId) : null;
        }
        String name = singleCartridgeName(game);
        File file = name == null ? null : new File(cartridges, name);
        return file != null && file.isFile() && (game.previewBytes <= 0 || file.length() == game.previewBytes)
                ? file : null;
    }

    private static String singleCartridgeName(CommunityApi.GridGame game) {
        String path = game.downloadPath;
        return game.release != null || path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    private void openGame(CommunityApi.GridGame game) {
        CommunityApi.AuthResult hall = session;
        if (game.kind == NativeCatalog.POOL) {
            playPool(game);
            return;
        }
        File installed = installedCartridge(game);
        if (installed != null) {
            play(game, installed);
            return;
        }
        if (!game.downloadPath.isEmpty() && (!game.placeholder || game.previewBytes > 0)) {
            if (hall.offlineVaultVerified) {
                CommunityToast.show(this, "联网登录后即可下载《" + game.title + "》");
            } else if (game.release != null) {
                String base = CommunityApi.downloadOrigin(hall);
                offerDownload(game.title, game.downloadFiles, (task, progress) -> {
                    game.release.install(cartridges, game.appId, base, task, progress);
                    return game.release.primary(cartridges, game.appId);
                }, file -> play(game, file));
            } else {
                String url = CommunityApi.RED_ALERT_APP_ID.equals(game.appId)
                        ? CommunityApi.redAlertPreviewDownloadUrl(hall, game)
                        : CommunityApi.downloadOrigin(hall) + game.downloadPath;
                offerDownload(game.title, game.downloadFiles,
                        (task, progress) -> fetchCartridge(game, url, task, progress), file -> play(game, file));
            }
            return;
        }
        if (game.placeholder) {
            showGameInfo(game);
            return;
        }
        // Nothing to download: the launch ticket (or the local sandbox text offline) says why.
        worker.execute(() -> {
            String summary = CommunityApi.requestLaunchTicketSummary(hall, game);
            ui(() -> HallProfilePanel.showTickerMessage(this, summary));
        });
    }

    /** Downloads a single-file cartridge, verifies it and only then moves it into place. */
    private File fetchCartridge(CommunityApi.GridGame game, String url, PackageTransfer.Task task,
            BiConsumer<Integer, Integer> progress) throws IOException {
        if (!cartridges.isDirectory() && !cartridges.mkdirs()) throw new IOException("No cartridge folder");
        File target = new File(cartridges, singleCartridgeName(game));
        File temp = new File(cartridges, target.getName() + ".download");
        try {
            PackageTransfer.fetch(url, temp, game.previewBytes > 0 ? game.previewBytes : -1,
                    CommunityApi.RED_ALERT_APP_ID.equals(game.appId) ? MAX_PREVIEW_BYTES : MAX_CARTRIDGE_BYTES,
                    null, task, percent -> progress.accept(1, percent));
            if (!NativeHostBridge.nativeVerifyDownloadedCartridge(temp.getPath())) {
                throw new IOException("Cartridge failed verification");
            }
            synchronized (task) {
                task.check();
                if (!temp.renameTo(target)) throw new IOException("Cannot install cartridge");
            }
            return target;
        } finally {
            temp.delete();
        }
    }

    /** Verifies the cartridge (and its data packs) off the main thread, then plays it. */
    private void play(CommunityApi.GridGame game, File main) {
        CommunityApi.AuthResult hall = session;
        worker.execute(() -> {
            boolean verified = NativeHostBridge.nativeVerifyCartridge(main.getPath(), game.release != null);
            ui(() -> {
                if (hall != session) return;
                if (verified) showGame(game, main);
                else CommunityToast.show(this, "《" + game.title + "》的游戏包校验失败");
            });
        });
    }

    private void showGame(CommunityApi.GridGame game, File main) {
        FrameLayout layer = new FrameLayout(this);
        layer.setBackgroundColor(Color.BLACK);
        layer.setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) layer.setAccessibilityPaneTitle(game.title);
        showGameLayer(layer);
        device = new AndroidGameDevice(layer, main, false);
        startGame(game.appId);
    }

    private void playPool(CommunityApi.GridGame game) {
        pool = new PoolFullscreenPreview(this, new File(getFilesDir(), "pool-preview.save"), this::openChat, () -> {
            askLeaveGame();
            return true;
        });
        showGameLayer(pool);
        startGame(game.appId);
    }

    private void showGameLayer(View layer) {
        closeGame();
        gameLayer = layer;
        // Below the ticker, so the ticker also plays over the game.
        int index = ticker == null ? root.getChildCount() : root.indexOfChild(ticker.view);
        root.addView(layer, index, match());
    }

    private void startGame(String appId) {
        shell.apply(CommunityShell.OPEN_GAME);
        setGameActive(resumed);
        if (ticker != null) ticker.setGame(appId);
        startAnnouncementPoll();
        updateGameAlert();
    }

    private void setGameActive(boolean active) {
        if (pool != null) pool.setGameActive(active);
        if (device != null) device.setActive(active);
    }

    private void askLeaveGame() {
        new AlertDialog.Builder(this).setMessage("退出游戏？")
                .setNegativeButton("继续游戏", null)
                .setPositiveButton("退出", (dialog, which) -> closeGame())
                .show();
    }

    private void closeGame() {
        if (gameLayer == null) return;
        closeChat();
        if (pool != null) pool.closeGame();
        if (device != null) device.close();
        root.removeView(gameLayer);
        gameLayer = null;
        pool = null;
        device = null;
        shell.apply(CommunityShell.CLOSE_GAME);
        if (ticker != null) ticker.setGame("");
        startAnnouncementPoll();
    }

    private void updateGameAlert() {
        if (pool == null) return;
        int alert = shell.gameAlert(mailStatus != null && mailStatus.hasConversationUnread, shell.inGame());
        pool.setPrivateMessageAlert((alert & CommunityShell.TAPPABLE) != 0,
                (alert & CommunityShell.VISIBLE) != 0, (alert & CommunityShell.BLINK) != 0);
    }

    private void openChat() {
        if (chat != null || session == null) return;
        chat = new FullscreenConversations(this, session, main, worker, this::closeChat, this::syncMail);
        root.addView(chat.view(), match());
        // The chat sheet moves above the keyboard itself, so the window is not resized under it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        shell.apply(CommunityShell.OPEN_CHAT);
        setGameActive(false);
        chat.setForeground(resumed);
        updateGameAlert();
    }

    private void closeChat() {
        if (chat == null) return;
        chat.close();
        root.removeView(chat.view());
        chat = null;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        shell.apply(CommunityShell.CLOSE_CHAT);
        setGameActive(resumed);
        updateGameAlert();
    }

    private static int imeInset(WindowInsets insets) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? insets.getInsets(WindowInsets.Type.ime()).bottom : insets.getSystemWindowInsetBottom();
    }

    // ---------------------------------------------------------------------------------------------
    // Small view helpers

    private void ui(Runnable action) {
        main.post(() -> {
            if (!isDestroyed()) action.run();
        });
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private LinearLayout.LayoutParams rowParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        return params;
    }

    private TextView text(float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private TextView link(String label, Runnable action) {
        TextView view = text(13, ACCENT, false);
        view.setText(label);
        view.setPadding(dp(2), dp(8), dp(2), dp(8));
        view.setOnClickListener(clicked -> action.run());
        return view;
    }

    private CheckBox checkBox(String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(MUTED);
        box.setTextSize(13);
        box.setButtonTintList(new ColorStateList(new int[][] {{android.R.attr.state_checked}, {}},
                new int[] {ACCENT, MUTED}));
        return box;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
        field.setBackground(null);
        return field;
    }

    private ImageView icon(int drawable, String label) {
        ImageView icon = new ImageView(this);
        icon.setImageResource(drawable);
        icon.setImageTintList(ColorStateList.valueOf(MUTED));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(11), dp(11), dp(11), dp(11));
        icon.setContentDescription(label);
        return icon;
    }

    private LinearLayout fieldRow(int drawable, EditText field) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(dp(10));
        outline.setColor(0xFFF3F6FA);
        outline.setStroke(Math.max(1, dp(1)), 0xFFD3DEEA);
        row.setBackground(outline);
        row.addView(icon(drawable, null), new LinearLayout.LayoutParams(dp(40), dp(44)));
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    private Button hallButton(String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(LIGHT);
        button.setAllCaps(false);
        button.setBackground(UiWidgets.crystalTile(getResources().getDisplayMetrics().density, false));
        button.setOnClickListener(action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
        params.setMargins(dp(4), 0, dp(4), 0);
        button.setLayoutParams(params);
        return button;
    }
}
