/*
 * Shows a list of notices inside its own dialog, or one notice's detail, and reports when the user
 * acknowledges an unread notice. The panel is the dialog's content view and switches between the
 * scrolling directory and the detail pane through the shared flags `selected` and `showingDetail`,
 * which every `render` call reads. `show` builds the panel, sorts the items by descending id,
 * opens the detail for a matching id and then shows the dialog. The confirm button hands the id to
 * `onAcknowledge`. The caller then either pushes a new list through `setItems`, where the item is
 * now read, or reports failure through `showAcknowledgeError`. Window size is recomputed after
 * every change.
 */
package com.gardenex.community;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.LongConsumer;

final class HallNoticePanel extends LinearLayout
{
  private static final int TEXT_COLOR = 0xffdcebfc;
  private static final int MUTED_COLOR = 0xffafc7e5;
  private static final int TITLE_COLOR = 0xfff1f7ff;
  private static final int UNREAD_COLOR = 0xffffd387;
  private static final int SELECTED_SURFACE = 0x99426fa4;
  private static final int DIRECTORY_ROW_HEIGHT_DP = 61;
  private static final int DIRECTORY_DIVIDER_MARGIN_DP = 3;

  /**
   * Immutable notice record whose `equals` compares every field, so `setItems` can detect an
   * unchanged list and `select` can tell a changed copy of the same id from the one already shown.
   */
  static final class Item
  {
    final long id;
    final String title;
    final String body;
    final String dateLabel;
    final boolean unread;

    Item(long id, String title, String body, String dateLabel, boolean unread)
    {
      this.id = id;
      this.title = title;
      this.body = body;
      this.dateLabel = dateLabel;
      this.unread = unread;
    }

    @Override
    public boolean equals(Object object)
    {
      if (!(object instanceof Item))
      {
        return false;
      }
      Item other = (Item) object;
      return id == other.id
          && unread == other.unread
          && Objects.equals(title, other.title)
          && Objects.equals(body, other.body)
          && Objects.equals(dateLabel, other.dateLabel);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(id, title, body, dateLabel, unread);
    }
  }

  private final Dialog dialog;
  private final LongConsumer onAcknowledge;
  private final LinearLayout directory;
  private final ScrollView directoryScroll;
  private final LinearLayout detail;
  private final ScrollView detailScroll;
  private final LinearLayout article;
  private final TextView detailTitle;
  private final TextView dateLabel;
  private final TextView detailBody;
  private final TextView error;
  private final Button confirm;

  /**
   * Always kept in the order produced by `unifiedOrder`, so a plain list comparison in `setItems`
   * is meaningful.
   */
  private List<Item> items = Collections.emptyList();
  private Item selected;
  private boolean showingDetail;
  /**
   * 0 means no acknowledgement is in flight; `find` never matches ids of 0 or below, so 0 is free
   * to act as this marker.
   */
  private long acknowledgingId;
  /**
   * Directory scroll position saved before leaving the directory and restored after the directory
   * is rebuilt.
   */
  private int directoryOffset;

  private HallNoticePanel(Context context, LongConsumer onAcknowledge)
  {
    super(context);
    this.onAcknowledge = onAcknowledge;
    setOrientation(LinearLayout.VERTICAL);
    GradientDrawable panel = new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{0xff244c83, 0xff18396a, 0xff0f2b57});
    panel.setCornerRadius(dp(18));
    panel.setStroke(dp(1), 0x96689dd4);
    setBackground(panel);
    setClipToOutline(true);

    // In the detail view, Back returns to the directory; only from the directory does it close the
    // dialog.
    dialog = new Dialog(context) {
      @Override
      public void onBackPressed()
      {
        if (showingDetail)
        {
          showDirectory();
        }
        else
        {
          super.onBackPressed();
        }
      }
    };
    // 必须在 setContentView 前声明。
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // 给无障碍树一个稳定窗口标题。
    dialog.setTitle("公告");
    dialog.setCanceledOnTouchOutside(true);
    Window window = dialog.getWindow();
    if (window != null)
    {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.CENTER);
      window.setDimAmount(0.44f);
    }

    LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(14), dp(6), dp(7), dp(5));
    TextView title = text(20, TITLE_COLOR, true);
    title.setText("公告");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      title.setAccessibilityHeading(true);
    }
    // Weight 1 with zero width lets the title take all space left of the fixed 48dp close button.
    header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    ImageButton close = UiWidgets.dialogCloseButton(context, "关闭公告", false);
    close.setOnClickListener(view -> dismiss());
    header.addView(close, new LayoutParams(dp(48), dp(48)));
    addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    addView(divider(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));

    directory = new LinearLayout(context);
    directory.setOrientation(LinearLayout.VERTICAL);
    directory.setPadding(dp(14), dp(8), dp(14), dp(10));
    directoryScroll = new ScrollView(context);
    directoryScroll.addView(directory, new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // The directory and the detail pane share the weighted space; `render` keeps exactly one of
    // them visible.
    addView(directoryScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    detail = new LinearLayout(context);
    detail.setOrientation(LinearLayout.VERTICAL);
    detail.setPadding(dp(18), dp(10), dp(18), dp(8));
    article = new LinearLayout(context);
    article.setOrientation(LinearLayout.VERTICAL);
    article.setPadding(dp(2), dp(5), dp(2), dp(9));
    detailTitle = text(20, TITLE_COLOR, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    {
      detailTitle.setAccessibilityHeading(true);
    }
    article.addView(detailTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    dateLabel = text(12, MUTED_COLOR, false);
    dateLabel.setPadding(0, dp(5), 0, 0);
    article.addView(dateLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    LayoutParams detailDivider = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
    detailDivider.topMargin = dp(13);
    detailDivider.bottomMargin = dp(14);
    article.addView(divider(), detailDivider);
    detailBody = text(15, TEXT_COLOR, false);
    detailBody.setLineSpacing(dp(4), 1.0f);
    article.addView(detailBody, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    detailScroll = new ScrollView(context);
    detailScroll.addView(article, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    detail.addView(detailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    error = text(12, 0xffffb9c2, false);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    error.setVisibility(View.GONE);
    detail.addView(error, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    confirm = button("我知道了");
    confirm.setMinWidth(dp(88));
    confirm.setBackground(new InsetDrawable(
        touchSurface(0xaf315d92, 8), 0, dp(7), 0, dp(7)));
    // Ignores taps outside the detail view, on read notices, or while any request is pending, so
    // one tap produces at most one callback until the pending id is cleared. The id is recorded
    // and the button updated before calling out, so the button is already disabled if the callback
    // answers synchronously.
    confirm.setOnClickListener(view -> {
      if (!showingDetail || selected == null || !selected.unread || acknowledgingId != 0L)
      {
        return;
      }
      acknowledgingId = selected.id;
      error.setVisibility(View.GONE);
      updateConfirmButton();
      onAcknowledge.accept(acknowledgingId);
    });
    LayoutParams confirmParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
    confirmParams.gravity = Gravity.CENTER_HORIZONTAL;
    detail.addView(confirm, confirmParams);
    addView(detail, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    dialog.setContentView(this);
  }

  /**
   * An id that is 0 or below, or absent from the list, opens the directory instead of a detail.
   * `sizeWindow` runs after `dialog.show()` because it does nothing while the dialog is hidden.
   */
  static HallNoticePanel show(Context context, List<Item> items, long requestedId,
      LongConsumer onAcknowledge)
  {
    HallNoticePanel panel = new HallNoticePanel(context, onAcknowledge);
    panel.items = unifiedOrder(items);
    panel.selected = panel.find(requestedId);
    panel.showingDetail = panel.selected != null;
    panel.render(true);
    panel.dialog.show();
    panel.sizeWindow();
    return panel;
  }

  boolean isShowing()
  {
    return dialog.isShowing();
  }

  /**
   * True only while the dialog is visible and its detail pane shows that exact id; the directory
   * view alone does not count.
   */
  boolean isShowingAnnouncement(long id)
  {
    return dialog.isShowing() && showingDetail && selected != null && selected.id == id;
  }

  Window dialogWindow()
  {
    return dialog.getWindow();
  }

  void dismiss()
  {
    dialog.dismiss();
  }

  void setOnDismissListener(DialogInterface.OnDismissListener listener)
  {
    dialog.setOnDismissListener(listener);
  }

  /**
   * An identical sorted list is ignored, which keeps scroll position and any error text. A pending
   * acknowledgement is cleared when its notice is gone or now read, which is how a successful
   * acknowledgement ends. The selection is looked up again by id so the detail shows the new copy;
   * if the notice is gone, the panel falls back to the directory. Example: detail on id 5 with id
   * 5 pending, and the new list holds id 5 with unread false. Then `acknowledgingId` becomes 0,
   * `selected` becomes the new item, and `render(false)` keeps the scroll while hiding the button.
   */
  void setItems(List<Item> source)
  {
    List<Item> next = unifiedOrder(source);
    if (items.equals(next))
    {
      return;
    }
    if (!showingDetail)
    {
      directoryOffset = directoryScroll.getScrollY();
    }
    Item previouslySelected = selected;
    items = next;
    Item requested = find(acknowledgingId);
    if (requested == null || !requested.unread)
    {
      acknowledgingId = 0L;
    }
    selected = previouslySelected == null ? null : find(previouslySelected.id);
    if (selected == null)
    {
      showingDetail = false;
    }
    // Resets the detail scroll and error only when the selected id actually changed.
    render(previouslySelected == null || selected == null || previouslySelected.id != selected.id);
  }

  /**
   * Unknown ids are ignored. Reselecting an equal item already in detail is a no-op, but an
   * updated item with the same id re-renders.
   */
  void select(long id)
  {
    Item item = find(id);
    if (item == null || (showingDetail && item.equals(selected)))
    {
      return;
    }
    if (!showingDetail)
    {
      directoryOffset = directoryScroll.getScrollY();
    }
    selected = item;
    showingDetail = true;
    render(true);
  }

  /**
   * Errors for an id that is no longer pending are dropped, so a late failure cannot override a
   * newer request. The text is shown only if that notice is still open, but the button is
   * re-enabled either way.
   */
  void showAcknowledgeError(long id, String message)
  {
    if (id != acknowledgingId)
    {
      return;
    }
    acknowledgingId = 0;
    if (showingDetail && selected != null && selected.id == id)
    {
      error.setText(message);
      error.setVisibility(View.VISIBLE);
    }
    updateConfirmButton();
    // The error line adds height, so the window is resized.
    sizeWindow();
  }

  private void showDirectory()
  {
    showingDetail = false;
    render(true);
  }

  /**
   * Sorts a copy, leaving the caller's list untouched, by descending id: ids [3, 9, 5] become [9,
   * 5, 3]. `List.sort` is stable, so duplicate ids keep their input order.
   */
  private static List<Item> unifiedOrder(List<Item> source)
  {
    List<Item> output = new ArrayList<>(source);
    output.sort((first, second) -> Long.compare(second.id, first.id));
    return output;
  }

  /**
   * Linear scan returning the first match. Non-positive ids short-circuit to null.
   */
  private Item find(long id)
  {
    if (id <= 0L)
    {
      return null;
    }
    for (Item candidate : items)
    {
      if (candidate.id == id)
      {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Callers guarantee that `selected` is non-null whenever `showingDetail` is true; `show` and
   * `setItems` only set the flag alongside a found item.
   */
  private void render(boolean resetDetailScroll)
  {
    detail.setVisibility(showingDetail ? View.VISIBLE : View.GONE);
    directoryScroll.setVisibility(showingDetail ? View.GONE : View.VISIBLE);
    if (showingDetail)
    {
      detailTitle.setText(selected.title);
      dateLabel.setText(selected.dateLabel);
      // A date label that is null or empty collapses its row instead of leaving a blank gap.
      dateLabel.setVisibility(TextUtils.isEmpty(selected.dateLabel) ? View.GONE : View.VISIBLE);
      detailBody.setText(selected.body);
      // On a new selection the old error belongs to another notice and the old scroll position is
      // meaningless, so both are reset.
      if (resetDetailScroll)
      {
        error.setVisibility(View.GONE);
        detailScroll.scrollTo(0, 0);
      }
      updateConfirmButton();
    }
    else
    {
      renderDirectory();
    }
    sizeWindow();
  }

  /**
   * Width is 460dp, narrowed to the screen width minus 24dp on small screens, and never below 1px.
   * Directory height counts up to 7 rows: 3 rows give 78 + 3×61 + 2×7 = 275dp, while 0 rows give
   * 78dp, which is raised to the 176dp floor. Every height is capped at three quarters of the
   * screen.
   */
  private void sizeWindow()
  {
    Window window = dialog.getWindow();
    if (window == null || !dialog.isShowing())
    {
      return;
    }
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int screenHeight = getResources().getDisplayMetrics().heightPixels;
    int width = Math.max(1, Math.min(dp(460), screenWidth - dp(24)));
    int listRows = Math.min(7, items.size());
    // 每条分隔线占 1dp，上下各有边距。
    int listHeight = dp(78 + listRows * DIRECTORY_ROW_HEIGHT_DP
        + Math.max(0, listRows - 1) * (DIRECTORY_DIVIDER_MARGIN_DP * 2 + 1));
    int directoryHeight = dp(176);
    int desiredHeight = Math.max(directoryHeight, listHeight);
    // The detail height is measured from real content: the article is measured at the pane's inner
    // width with unbounded height, then the button's 48dp and any visible error height are added,
    // plus 78dp, with a floor of 200dp.
    if (showingDetail)
    {
      int contentWidth = Math.max(1, width - detail.getPaddingLeft() - detail.getPaddingRight());
      int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);
      int flexibleSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      article.measure(widthSpec, flexibleSpec);
      int chrome = confirm.getVisibility() == View.VISIBLE ? dp(48) : 0;
      if (error.getVisibility() == View.VISIBLE)
      {
        error.measure(widthSpec, flexibleSpec);
        chrome += error.getMeasuredHeight();
      }
      desiredHeight = Math.max(dp(200), dp(78) + article.getMeasuredHeight() + chrome);
    }
    int height = Math.max(1, Math.min(desiredHeight, screenHeight * 3 / 4));
    window.setLayout(width, height);
  }

  /**
   * Rebuilds every row from scratch, with dividers only between rows, so n items produce n−1
   * dividers, matching the arithmetic in `sizeWindow`.
   */
  private void renderDirectory()
  {
    directory.removeAllViews();
    if (items.isEmpty())
    {
      TextView empty = text(14, MUTED_COLOR, false);
      empty.setText("暂无公告");
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(0, dp(30), 0, dp(18));
      directory.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      return;
    }
    for (int index = 0; index < items.size(); index++)
    {
      if (index > 0)
      {
        View divider = divider();
        divider.setAlpha(0.65f);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        params.topMargin = dp(DIRECTORY_DIVIDER_MARGIN_DP);
        params.bottomMargin = dp(DIRECTORY_DIVIDER_MARGIN_DP);
        directory.addView(divider, params);
      }
      addDirectoryRow(items.get(index));
    }
    // Restoration is posted because the new rows are not laid out yet. It rechecks `showingDetail`
    // because a detail may have opened before the post runs.
    directoryScroll.post(() -> {
      if (!showingDetail)
      {
        directoryScroll.scrollTo(0, directoryOffset);
      }
    });
  }

  /**
   * Each row is a single focusable, clickable unit. Its content description joins title and date,
   * with an unread prefix, while the child texts are hidden from accessibility so nothing is read
   * twice.
   */
  private void addDirectoryRow(Item item)
  {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setMinimumHeight(dp(DIRECTORY_ROW_HEIGHT_DP));
    row.setGravity(Gravity.TOP);
    row.setPadding(dp(7), dp(9), dp(7), dp(8));
    row.setFocusable(true);
    boolean selectedRow = selected != null && selected.id == item.id;
    row.setSelected(selectedRow);
    String rowLabel = item.title;
    if (!TextUtils.isEmpty(item.dateLabel))
    {
      rowLabel += " " + item.dateLabel;
    }
    row.setContentDescription(item.unread ? "未读，" + rowLabel : rowLabel);
    // Background priority: selected first, then unread tint, otherwise transparent.
    int background = selectedRow ? SELECTED_SURFACE
        : item.unread ? 0x293c6791 : Color.TRANSPARENT;
    row.setBackground(touchSurface(background, 7));
    row.setOnClickListener(view -> select(item.id));
    View dot = new View(getContext());
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(UNREAD_COLOR);
    dot.setBackground(circle);
    // INVISIBLE rather than GONE keeps the space, so titles line up whether or not a row is
    // unread.
    dot.setVisibility(item.unread ? View.VISIBLE : View.INVISIBLE);
    dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LayoutParams dotParams = new LayoutParams(dp(6), dp(6));
    dotParams.topMargin = dp(7);
    dotParams.setMarginEnd(dp(8));
    row.addView(dot, dotParams);

    LinearLayout rowBody = new LinearLayout(getContext());
    rowBody.setOrientation(LinearLayout.VERTICAL);
    row.addView(rowBody, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    LinearLayout heading = new LinearLayout(getContext());
    heading.setGravity(Gravity.CENTER_VERTICAL);
    rowBody.addView(heading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    TextView title = text(15, selectedRow || item.unread ? TITLE_COLOR : TEXT_COLOR,
        selectedRow || item.unread);
    title.setText(item.title);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    // 行容器已向辅助技术提供完整文本。
    title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    heading.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    if (!TextUtils.isEmpty(item.dateLabel))
    {
      TextView date = text(11, MUTED_COLOR, false);
      date.setText(item.dateLabel);
      date.setMaxLines(1);
      date.setEllipsize(TextUtils.TruncateAt.END);
      date.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      LayoutParams dateParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      dateParams.setMarginStart(dp(8));
      heading.addView(date, dateParams);
    }
    if (!TextUtils.isEmpty(item.body))
    {
      TextView body = text(12, MUTED_COLOR, false);
      // The body preview is flattened to one line because the text view is single-line and
      // ellipsized.
      body.setText(item.body.replace('\n', ' ').replace('\r', ' ').trim());
      body.setSingleLine(true);
      body.setEllipsize(TextUtils.TruncateAt.END);
      body.setPadding(0, dp(4), 0, 0);
      body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      rowBody.addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    directory.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  /**
   * The button is visible only for an unread selection and disabled while any acknowledgement is
   * pending. It shows the submitting label only when the pending id is the one on screen.
   */
  private void updateConfirmButton()
  {
    confirm.setVisibility(selected != null && selected.unread ? View.VISIBLE : View.GONE);
    confirm.setEnabled(acknowledgingId == 0L);
    confirm.setText(acknowledgingId != 0L && selected != null
        && selected.id == acknowledgingId ? "正在提交…" : "我知道了");
  }

  private Button button(String label)
  {
    Button button = new Button(getContext());
    button.setText(label);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    button.setTextColor(TITLE_COLOR);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setAllCaps(false);
    button.setStateListAnimator(null);
    button.setBackgroundTintList(null);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setPadding(dp(10), 0, dp(10), 0);
    return button;
  }

  private View divider()
  {
    View view = new View(getContext());
    view.setBackgroundColor(0x356d9bcb);
    return view;
  }

  private TextView text(int sp, int color, boolean bold)
  {
    TextView view = new TextView(getContext());
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    if (bold)
    {
      view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return view;
  }

  private GradientDrawable rounded(int color, int radius)
  {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  /**
   * The ripple is drawn over a rounded fill, and the white rounded mask clips it to the same
   * corners.
   */
  private android.graphics.drawable.RippleDrawable touchSurface(int color, int radius)
  {
    return new android.graphics.drawable.RippleDrawable(
        ColorStateList.valueOf(0x3879c6ff),
        rounded(color, radius),
        rounded(Color.WHITE, radius));
  }

  /**
   * Rounds to whole pixels: at density 2.75, dp(61) = 167.75, which rounds to 168px.
   */
  private int dp(int value)
  {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
