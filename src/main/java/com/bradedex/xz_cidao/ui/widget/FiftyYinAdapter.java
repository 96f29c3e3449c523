/*
 * Builds a scrolling kana chart from a raw JSON resource. loadKanaData fills four row lists,
 * rebuildItems flattens them into one AdapterItem per list position, and the RecyclerView and
 * sticky-header callbacks read that cache. Each KanaRow expands into one to three consecutive
 * positions, one per enabled flag (hiragana, katakana, romaji). Column-title positions sit at the
 * top, before the zhuoyin group and before the aoyin group. All position arithmetic comes from the
 * four list sizes and getColumnCount, so the show* methods change the flags, rebuild the cache and
 * only then notify the view. Tapping a kana cell posts a KanaClickEvent on the default EventBus.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.event.UiStateHolders;

import de.greenrobot.event.EventBus;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 五十音表的RecyclerView适配器，带粘性标题
 */
public class FiftyYinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements View.OnClickListener, StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>
{
  /**
   * One kana parsed from a JSON entry; romaji is also stored as the click tag on the cell that
   * shows the kana.
   */
  public static class KanaItem {
    public String hiragana; // 平假名
    public String katakana; // 片假名
    public String romaji;   // 罗马音
  }
  /**
   * rowName may hold two parts separated by a newline. When a row shows both kana sub-rows, the
   * hiragana row shows the first part and the katakana row the second.
   */
  public static class KanaRow {
    public String rowName;  // 行名
    public ArrayList<KanaItem> kanas;      // 该行的假名
  }
  /**
   * Filled by loadKanaData in the order they are declared. Their sizes drive every start-position
   * and count method below, so they must be non-null before rebuildItems or getItemCount runs.
   */
  private ArrayList<KanaRow> qingyinRows; // 清音行数据
  private ArrayList<KanaRow> zhuoyinRows; // 浊音行数据
  private ArrayList<KanaRow> banzhuoyinRows; // 半浊音行数据
  private ArrayList<KanaRow> aoyinRows; // 拗音行数据
  /**
   * getItemTypeForColumn maps these three flags to the hiragana, katakana and romaji sub-rows.
   * They also set getColumnCount, so any change must be followed by rebuildItems before the view
   * is notified.
   */
  private boolean showClearSounds = true;  // 显示平假名
  private boolean showVoicedSounds = true; // 显示片假名
  private boolean showSemiVoicedSounds = true; // 显示罗马音

  /**
   * Precomputed description of one list position; row stays null for column-title positions.
   */
  private static class AdapterItem {
    public int viewType;
    public KanaRow row;  // 对应的行数据
  }
  private ArrayList<AdapterItem> items;
  /**
   * The view types are ordered hiragana, katakana, romaji within a row; getItemTypeForColumn may
   * also yield -1 for unlisted flag combinations.
   */
  private final int TYPE_COLUMN_TITLE = 0;
  private final int TYPE_KANA_ROW = 1;   // 平假名行类型
  private final int TYPE_KANA_ROW_ALT = 2; // 片假名行类型
  private final int TYPE_ROMAJI_ROW = 3;     // 罗马音行类型
  private Context context;
  /**
   * loadKanaData must run before rebuildItems, because rebuildItems sizes the cache from the row
   * lists.
   */
  public FiftyYinAdapter(Context context) {
    this.context = context;
    loadKanaData();
    rebuildItems();
  }

  /**
   * Each show* method sets all three flags, then rebuilds the cache, then notifies.
   * getItemViewType and binding read the cache, so notifying first would expose stale positions.
   */
  public void showAllSounds() {
    showClearSounds = true;
    showVoicedSounds = true;
    showSemiVoicedSounds = true;
    rebuildItems();
    notifyDataSetChanged();
  }
  public void showClearSoundsOnly() {
    showClearSounds = true;
    showVoicedSounds = false;
    showSemiVoicedSounds = false;
    rebuildItems();
    notifyDataSetChanged();
  }
  /**
   * Leaves only showVoicedSounds on, which getItemTypeForColumn maps to the katakana row type in
   * column 0.
   */
  public void showVoicedSoundsOnly() {
    showClearSounds = false;
    showVoicedSounds = true;
    showSemiVoicedSounds = false;
    rebuildItems();
    notifyDataSetChanged();
  }


  /**
   * Parses the four arrays, which share one shape: each element has rowName and a kanas array
   * whose entries carry hiragana, katakana and romaji. getString and getJSONArray throw when a key
   * is missing.
   */
  private void loadKanaData() {
    // The whole resource is read as text and parsed as one JSON object.
    String rawText = AppUtils.readRawResourceText(R.raw.fifty_yin_data);
    try {
      JSONObject json = new JSONObject(rawText);

      JSONArray qingyinJsonArray = json.getJSONArray("qingyin");
      JSONArray zhuoyinJsonArray = json.getJSONArray("zhuoyin");
      JSONArray banzhuoyinJsonArray = json.getJSONArray("banzhuoyin");
      JSONArray aoyinJsonArray = json.getJSONArray("aoyin");

      // 解析清音数据
      qingyinRows = new ArrayList<>();
      // Each JSON row becomes one KanaRow, keeping the kana order of the file, which later becomes
      // the column order 0 to 4.
      for (int i = 0; i < qingyinJsonArray.length(); i++) {
        JSONObject rowObj = qingyinJsonArray.getJSONObject(i);
        KanaRow row = new KanaRow();
        row.rowName = rowObj.getString("rowName");
        row.kanas = new ArrayList<>();
        JSONArray kanas = rowObj.getJSONArray("kanas");
        for (int j = 0; j < kanas.length(); j++) {
          JSONObject jp_en = kanas.getJSONObject(j);
          KanaItem kanaItem = new KanaItem();
          kanaItem.hiragana = jp_en.getString("hiragana");
          kanaItem.katakana = jp_en.getString("katakana");
          kanaItem.romaji = jp_en.getString("romaji");
          row.kanas.add(kanaItem);
        }
        qingyinRows.add(row);
      }

      // 解析浊音数据
      zhuoyinRows = new ArrayList<>();
      for (int i = 0; i < zhuoyinJsonArray.length(); i++) {
        JSONObject rowObj = zhuoyinJsonArray.getJSONObject(i);
        KanaRow row = new KanaRow();
        row.rowName = rowObj.getString("rowName");
        row.kanas = new ArrayList<>();
        JSONArray kanas = rowObj.getJSONArray("kanas");
        for (int j = 0; j < kanas.length(); j++) {
          JSONObject jp_en = kanas.getJSONObject(j);
          KanaItem kanaItem = new KanaItem();
          kanaItem.hiragana = jp_en.getString("hiragana");
          kanaItem.katakana = jp_en.getString("katakana");
          kanaItem.romaji = jp_en.getString("romaji");
          row.kanas.add(kanaItem);
        }
        zhuoyinRows.add(row);
      }

      // 解析半浊音数据
      banzhuoyinRows = new ArrayList<>();
      for (int i = 0; i < banzhuoyinJsonArray.length(); i++) {
        JSONObject rowObj = banzhuoyinJsonArray.getJSONObject(i);
        KanaRow row = new KanaRow();
        row.rowName = rowObj.getString("rowName");
        row.kanas = new ArrayList<>();
        JSONArray kanas = rowObj.getJSONArray("kanas");
        for (int j = 0; j < kanas.length(); j++) {
          JSONObject jp_en = kanas.getJSONObject(j);
          KanaItem kanaItem = new KanaItem();
          kanaItem.hiragana = jp_en.getString("hiragana");
          kanaItem.katakana = jp_en.getString("katakana");
          kanaItem.romaji = jp_en.getString("romaji");
          row.kanas.add(kanaItem);
        }
        banzhuoyinRows.add(row);
      }

      // 解析拗音数据
      aoyinRows = new ArrayList<>();
      for (int i = 0; i < aoyinJsonArray.length(); i++) {
        JSONObject rowObj = aoyinJsonArray.getJSONObject(i);
        KanaRow row = new KanaRow();
        row.rowName = rowObj.getString("rowName");
        row.kanas = new ArrayList<>();
        JSONArray kanas = rowObj.getJSONArray("kanas");
        for (int j = 0; j < kanas.length(); j++) {
          JSONObject jp_en = kanas.getJSONObject(j);
          KanaItem kanaItem = new KanaItem();
          kanaItem.hiragana = jp_en.getString("hiragana");
          kanaItem.katakana = jp_en.getString("katakana");
          kanaItem.romaji = jp_en.getString("romaji");
          row.kanas.add(kanaItem);
        }
        aoyinRows.add(row);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 预先计算每个位置的条目
   */
  private void rebuildItems() {
    // Reuses the existing list so the adapter keeps one cache instance across flag changes.
    if (items == null) {
      items = new ArrayList<>();
    } else {
      items.clear();
    }
    // The count is computed under the current flags, so the cache always matches what getItemCount
    // reports.
    int itemCount = getItemCount();
    for (int i = 0; i < itemCount; i++) {
      items.add(getItemAt(i));
    }
  }

  /**
   * Position layout: title, qingyin rows, title, zhuoyin rows, banzhuoyin rows (no title between
   * these two groups), title, aoyin rows. Inside a group, offset / columnCount picks the KanaRow
   * and offset % columnCount picks the sub-row type.
   */
  private AdapterItem getItemAt(int position) {
    AdapterItem item = new AdapterItem();
    KanaRow row;
    // Position 0 is the only leading title row.
    if (position < getTitleRowCount()) {
      item.viewType = TYPE_COLUMN_TITLE;
      return item;
    }
    // 判断是清音还是浊音或半浊音或拗音
    if (position < getZhuoyinStart() - 1) {
      // 清音
      row = qingyinRows.get((position - getTitleRowCount()) / getColumnCount());
      // Example with 3 columns: position 5 gives offset 4, so KanaRow 1 (4 / 3) and column 1 (4 %
      // 3), which is the katakana row type.
      item.viewType = getItemTypeForColumn((position - getTitleRowCount()) % getColumnCount());
      item.row = row;
      return item;
    } else if (position == getZhuoyinStart() - 1) {
      // 浊音前的列标题
      item.viewType = TYPE_COLUMN_TITLE;
      // The title row sits just before zhuoyinStart, so it is excluded from the qingyin range
      // above.
      return item;
    }else if (position < getBanzhuoyinStart()) {
      // 浊音
      row = zhuoyinRows.get((position - getZhuoyinStart()) / getColumnCount());
      // Offsets count from zhuoyinStart, which already skips both preceding title rows.
      item.viewType = getItemTypeForColumn((position - getZhuoyinStart()) % getColumnCount());
      item.row = row;
      return item;
    } else if (position < getAoyinStart() - 1) {
      // 半浊音
      row = banzhuoyinRows.get((position - getBanzhuoyinStart()) / getColumnCount());
      // Banzhuoyin follows zhuoyin directly, so its range runs up to the title row before
      // aoyinStart.
      item.viewType = getItemTypeForColumn((position - getBanzhuoyinStart()) % getColumnCount());
      item.row = row;
      return item;
    } else if (position == getAoyinStart() - 1) {
      // 拗音前的列标题
      item.viewType = TYPE_COLUMN_TITLE;
      // Second column-title row, bound to the three-column や/ゆ/よ headings.
      return item;
    } else {
      // 拗音
      row = aoyinRows.get((position - getAoyinStart()) / getColumnCount());
      // Aoyin fills the rest of the list up to getItemCount.
      item.viewType = getItemTypeForColumn((position - getAoyinStart()) % getColumnCount());
      item.row = row;
      return item;
    }
  }

  /**
   * 获取半浊音的起始位置
   * @return
   */
  private int getBanzhuoyinStart() {
    // The +2 counts the top title row and the title before zhuoyin. For example, 10 qingyin rows,
    // 5 zhuoyin rows and 3 columns give 15 * 3 + 2 = 47.
    return (qingyinRows.size() + zhuoyinRows.size()) * getColumnCount() + 2;
  }

  private int getTitleRowCount() {
    return 1;
  }
  private int getZhuoyinStart() {
    // The +2 skips the top title row and the title row that sits directly before zhuoyin. For
    // example, 10 qingyin rows and 3 columns give 32, with that title at 31.
    return qingyinRows.size() * getColumnCount() + 2;
  }


  /**
   * 获取拗音的起始位置
   * @return
   */
  private int getAoyinStart() {
    // The +3 counts all three title rows, because the aoyin title sits at getAoyinStart() - 1.
    return (qingyinRows.size() + zhuoyinRows.size() + banzhuoyinRows.size()) * getColumnCount() + 3;
  }

  /**
   * 获取列类型
   * @param column 在行中的列，如全部显示时column = 1, 则行类型为TYPE_KANA_ROW_ALT
   * @return 对应的列类型
   */
  private int getItemTypeForColumn(int column) {
    // Columns are assigned in the fixed order hiragana, katakana, romaji, skipping disabled kinds.
    // With clear and semi on, for example, column 1 is romaji. Combinations not listed, such as
    // only showSemiVoicedSounds, fall through to -1.
    if (showClearSounds && showVoicedSounds && showSemiVoicedSounds) {
      if (column == 0) return TYPE_KANA_ROW;
      if (column == 1) return TYPE_KANA_ROW_ALT;
      if (column == 2) return TYPE_ROMAJI_ROW;
    } else if (showClearSounds && showVoicedSounds && !showSemiVoicedSounds) {
      if (column == 0) return TYPE_KANA_ROW;
      if (column == 1) return TYPE_KANA_ROW_ALT;
    } else if (showClearSounds && !showVoicedSounds && showSemiVoicedSounds) {
      if (column == 0) return TYPE_KANA_ROW;
      if (column == 1) return TYPE_ROMAJI_ROW;
    } else if (showClearSounds && !showVoicedSounds && !showSemiVoicedSounds) {
      if (column == 0) return TYPE_KANA_ROW;
    } else if (!showClearSounds && showVoicedSounds && showSemiVoicedSounds) {
      if (column == 0) return TYPE_KANA_ROW_ALT;
      if (column == 1) return TYPE_ROMAJI_ROW;
    } else if (!showClearSounds && showVoicedSounds && !showSemiVoicedSounds) {
      if (column == 0) return TYPE_KANA_ROW_ALT;
    }
    return -1; // 如果没有匹配的情况，返回-1
  }

  /**
   * Ranges from 0 to 3, and it is the stride between consecutive KanaRows in the flat list.
   */
  private int getColumnCount() {
    // 每种显示的内容(平假名、片假名、罗马音)各占一行
    int count = 0;
    
    if (showClearSounds) count++;
    if (showVoicedSounds) count++;
    if (showSemiVoicedSounds) count++;

    return count;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Hiragana and katakana rows share one layout and holder; their difference is resolved at bind
    // time from item.viewType.
    if (viewType == TYPE_COLUMN_TITLE) {
      View view = LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_column_title, parent, false);
      return new ColumnTitleViewHolder(view);
    } else if (viewType == TYPE_KANA_ROW || viewType == TYPE_KANA_ROW_ALT) {
      View view = LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_row_item, parent, false);
      return new KanaViewHolder(view);
    } else if(viewType == TYPE_ROMAJI_ROW) {
      View view = LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_row_item_romaji, parent, false);
      return new RomajiViewHolder(view);
    }
    // Types outside the four constants, such as -1, produce no holder.
    return null;
  }

  @Override
  public int getItemViewType(int position) {
    // Reads the cache, so it reflects the flags as of the last rebuildItems.
    return items.get(position).viewType;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof ColumnTitleViewHolder) {
      ColumnTitleViewHolder columnTitleViewHolder = (ColumnTitleViewHolder) holder;
      // 假名列
      if (position == getTitleRowCount() - 1 || position == getZhuoyinStart() - 1) {
        columnTitleViewHolder.columnText0.setText("あ段");
        columnTitleViewHolder.columnText1.setText("い段");
        columnTitleViewHolder.columnText2.setText("う段");
        columnTitleViewHolder.columnText3.setText("え段");
        columnTitleViewHolder.columnText4.setText("お段");
        columnTitleViewHolder.columnText3.setVisibility(View.VISIBLE);
        columnTitleViewHolder.columnText4.setVisibility(View.VISIBLE);
        columnTitleViewHolder.separatorLine3.setVisibility(View.VISIBLE);
        columnTitleViewHolder.separatorLine4.setVisibility(View.VISIBLE);
      }
      else if (position == getAoyinStart() - 1) {
        // The aoyin title shows only three headings, and hides the fourth and fifth columns and
        // their separators.
        columnTitleViewHolder.columnText0.setText("や段");
        columnTitleViewHolder.columnText1.setText("ゆ段");
        columnTitleViewHolder.columnText2.setText("よ段");
        columnTitleViewHolder.columnText3.setVisibility(View.GONE);
        columnTitleViewHolder.columnText4.setVisibility(View.GONE);
        columnTitleViewHolder.separatorLine3.setVisibility(View.GONE);
        columnTitleViewHolder.separatorLine4.setVisibility(View.GONE);
      }


    } else if (holder instanceof KanaViewHolder) {

      // The holder type alone cannot tell hiragana from katakana, so the cached item's viewType
      // decides which field is bound.
      KanaViewHolder kanaViewHolder = (KanaViewHolder) holder;
      AdapterItem item = items.get(position);
      KanaRow row = item.row;  // 获取对应的行数据
      //点击事件
      kanaViewHolder.kanaText0.setOnClickListener(this);
      kanaViewHolder.kanaText1.setOnClickListener(this);
      kanaViewHolder.kanaText2.setOnClickListener(this);
      kanaViewHolder.kanaText3.setOnClickListener(this);
      kanaViewHolder.kanaText4.setOnClickListener(this);
      if (item.viewType == TYPE_KANA_ROW) {
        // 同时显示片假名时，平假名行隐藏底线，只显示行名的第一部分
        if (showVoicedSounds) {
          // When a katakana row follows, the hiragana row drops its bottom line and shows the
          // first half of rowName aligned to the bottom. The katakana row shows the second half
          // aligned to the top, so the name spans the pair of rows.
          kanaViewHolder.bottomLine.setVisibility(View.GONE);
          String[] parts = row.rowName.split("\\n");
          kanaViewHolder.rowNameText.setText(parts[0]);
            //处理重叠显示
            kanaViewHolder.rowNameText.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.BOTTOM);
        } else {
          // Shown alone, the row keeps its bottom line and centres the full name with the newline
          // removed.
          kanaViewHolder.bottomLine.setVisibility(View.VISIBLE);
            kanaViewHolder.rowNameText.setText(row.rowName.replace("\n", ""));
            //居中显示
            kanaViewHolder.rowNameText.setGravity(Gravity.CENTER);
        }
        // 设置平假名数据
        kanaViewHolder.kanaText0.setText(row.kanas.get(0).hiragana);
        // The tag holds romaji, which onClick reads and sends with the kana text.
        kanaViewHolder.kanaText0.setTag(row.kanas.get(0).romaji);

        kanaViewHolder.kanaText1.setText(row.kanas.get(1).hiragana);
        kanaViewHolder.kanaText1.setTag(row.kanas.get(1).romaji);

        kanaViewHolder.kanaText2.setText(row.kanas.get(2).hiragana);
        kanaViewHolder.kanaText2.setTag(row.kanas.get(2).romaji);

        // 行中有5个假名时才显示第4列和第5列
        if (row.kanas.size() >= 5) {
          // Rows need at least three kanas; with fewer than five, columns 3 and 4 are hidden. Both
          // branches set visibility because holders are recycled between rows of different
          // lengths.
          kanaViewHolder.kanaText3.setText(row.kanas.get(3).hiragana);
          kanaViewHolder.kanaText3.setTag(row.kanas.get(3).romaji);

          kanaViewHolder.kanaText4.setText(row.kanas.get(4).hiragana);
          kanaViewHolder.kanaText4.setTag(row.kanas.get(4).romaji);
          kanaViewHolder.kanaText3.setVisibility(View.VISIBLE);
          kanaViewHolder.kanaText4.setVisibility(View.VISIBLE);
          kanaViewHolder.separatorLine3.setVisibility(View.VISIBLE);
          kanaViewHolder.separatorLine4.setVisibility(View.VISIBLE);
        } else {
          // 隐藏其他列
          kanaViewHolder.kanaText3.setVisibility(View.GONE);
          kanaViewHolder.kanaText4.setVisibility(View.GONE);
          kanaViewHolder.separatorLine3.setVisibility(View.GONE);
          kanaViewHolder.separatorLine4.setVisibility(View.GONE);
        }

      } else { // 片假名类型
        // The katakana row always keeps its bottom line, since it is the lower row of a pair or
        // stands alone.
        kanaViewHolder.bottomLine.setVisibility(View.VISIBLE);
        if (showClearSounds) {
          String[] parts = row.rowName.split("\\n");  // 按换行符分割
          // parts[1] requires rowName to contain a newline whenever both kana rows are shown.
          kanaViewHolder.rowNameText.setText(parts[1]);
          //处理重叠显示
          kanaViewHolder.rowNameText.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.TOP);
        } else {
          kanaViewHolder.rowNameText.setText(row.rowName.replace("\n", ""));
          //居中显示
          kanaViewHolder.rowNameText.setGravity(Gravity.CENTER);
        }
        // 设置片假名数据
        kanaViewHolder.kanaText0.setText(row.kanas.get(0).katakana);
        kanaViewHolder.kanaText0.setTag(row.kanas.get(0).romaji);

        kanaViewHolder.kanaText1.setText(row.kanas.get(1).katakana);
        kanaViewHolder.kanaText1.setTag(row.kanas.get(1).romaji);

        kanaViewHolder.kanaText2.setText(row.kanas.get(2).katakana);
        kanaViewHolder.kanaText2.setTag(row.kanas.get(2).romaji);
        // 行中有5个假名时才显示第4列和第5列
        if (row.kanas.size() >= 5) {
          kanaViewHolder.kanaText3.setText(row.kanas.get(3).katakana);
          kanaViewHolder.kanaText3.setTag(row.kanas.get(3).romaji);

          kanaViewHolder.kanaText4.setText(row.kanas.get(4).katakana);
          kanaViewHolder.kanaText4.setTag(row.kanas.get(4).romaji);
          kanaViewHolder.kanaText3.setVisibility(View.VISIBLE);
          kanaViewHolder.kanaText4.setVisibility(View.VISIBLE);
          kanaViewHolder.separatorLine3.setVisibility(View.VISIBLE);
          kanaViewHolder.separatorLine4.setVisibility(View.VISIBLE);
        } else {
          // 隐藏其他列
          kanaViewHolder.kanaText3.setVisibility(View.GONE);
          kanaViewHolder.kanaText4.setVisibility(View.GONE);
          kanaViewHolder.separatorLine3.setVisibility(View.GONE);
          kanaViewHolder.separatorLine4.setVisibility(View.GONE);
        }
      }

    } else if(holder instanceof RomajiViewHolder) {
      // Romaji cells get no click listener and no tag, so taps on them post nothing.
      RomajiViewHolder romajiViewHolder = (RomajiViewHolder) (holder);
      AdapterItem item = items.get(position);
      KanaRow row = item.row;  // 获取对应的行数据

      // 罗马音行的列数据
      romajiViewHolder.romajiText0.setText(row.kanas.get(0).romaji);
      romajiViewHolder.romajiText1.setText(row.kanas.get(1).romaji);
      romajiViewHolder.romajiText2.setText(row.kanas.get(2).romaji);
      // 行中有5个假名时才显示第4列和第5列
      if (row.kanas.size() >= 5) {
        romajiViewHolder.romajiText3.setText(row.kanas.get(3).romaji);
        romajiViewHolder.romajiText4.setText(row.kanas.get(4).romaji);
        romajiViewHolder.romajiText3.setVisibility(View.VISIBLE);
        romajiViewHolder.romajiText4.setVisibility(View.VISIBLE);
        romajiViewHolder.separatorLine3.setVisibility(View.VISIBLE);
        romajiViewHolder.separatorLine4.setVisibility(View.VISIBLE);
      } else {
        // 隐藏其他列
        romajiViewHolder.romajiText3.setVisibility(View.GONE);
        romajiViewHolder.romajiText4.setVisibility(View.GONE);
        romajiViewHolder.separatorLine3.setVisibility(View.GONE);
        romajiViewHolder.separatorLine4.setVisibility(View.GONE);
      }
    }
  }



  @Override
  public int getItemCount() {
    // Example: 2, 1, 1 and 1 rows with 3 columns give 5 * 3 + 3 = 18 positions, the 3 being the
    // title rows.
    return (qingyinRows.size() + zhuoyinRows.size() +
        banzhuoyinRows.size() + aoyinRows.size()) * getColumnCount() + 3;
  }

  /**
   * The id is just the adapter position, so the same position keeps the same id across flag
   * changes.
   */
  @Override
  public long getItemId(int position) {
    //将位置转化为id
    return position;
  }

  // 粘性标题的分组ID: 0清音, 1浊音, 2半浊音, 3拗音
  @Override
  public long getHeaderId(int position) {
    // Group boundaries follow getItemAt. The title before zhuoyin gets id 1 and the title before
    // aoyin gets id 3, so each title row opens its own sticky group, while banzhuoyin starts at id
    // 2 with no title row.
    if(position < getZhuoyinStart() -1) {
      //清音
      return 0;
    } else if (position < getBanzhuoyinStart()) {
      //浊音
      return 1;
    } else if(position < getAoyinStart() - 1) {
      return 2;
    } else {
      return 3;
    }
  }



  // 创建粘性标题
  @Override
  public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
    // One header layout serves all four groups; only its text differs.
    View view = LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_header, parent, false);
    return new HeaderViewHolder(view);
  }

  // 绑定粘性标题
  @Override
  public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
    if (viewholder instanceof HeaderViewHolder) {
      HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewholder;

      // 根据当前位置找到所属的部分
      int headerId = (int) getHeaderId(position);

      String title;
      switch (headerId) {
        case 0:
          title = "清音";
          break;
        case 1:
          title = "浊音";
          break;
        case 2:
          title = "半浊音";
          break;
        case 3:
          title = "拗音";
          break;
        // Not reached with the ids getHeaderId returns, which are 0 to 3.
        default:
          title = "";
          break;
      }
      headerViewHolder.titleText.setText(title);
    }
  }




  @Override
  public void onClick(View v) {
    // 获取 TextView 的内容
    TextView textView = (TextView) v;
    // The listener is only set on the kana TextViews, so the cast holds for the views that reach
    // here.
    String kanaText = textView.getText().toString();
    String romanjiText = (String) textView.getTag();

    // A cell whose text or romaji tag is empty posts nothing.
    if (!TextUtils.isEmpty(kanaText) && !TextUtils.isEmpty(romanjiText)) {
      EventBus.getDefault().post(new UiStateHolders.KanaClickEvent(kanaText, romanjiText));
    }
  }


  /**
   * Holds the five column-heading cells; separators 3 and 4 are toggled together with columns 3
   * and 4.
   */
  public static class ColumnTitleViewHolder extends RecyclerView.ViewHolder {
    TextView columnText0;
    TextView columnText1;
    TextView columnText2;
    TextView columnText3;
    TextView columnText4;
    View separatorLine3;
    View separatorLine4;

    public ColumnTitleViewHolder(View itemView) {
      super(itemView);
      columnText0 = itemView.findViewById(R.id.columnTextView_0);
      columnText1 = itemView.findViewById(R.id.columnTextView_1);
      columnText2 = itemView.findViewById(R.id.columnTextView_2);
      columnText3 = itemView.findViewById(R.id.columnTextView_3);
      columnText4 = itemView.findViewById(R.id.columnTextView_4);
      separatorLine3 = itemView.findViewById(R.id.columnSeparateLine_3);
      separatorLine4 = itemView.findViewById(R.id.columnSeparateLine_4);
    }
  }

  // 平假名和片假名的视图布局，是一样的
  public static class KanaViewHolder extends RecyclerView.ViewHolder {
    TextView rowNameText;
    TextView kanaText0;
    TextView kanaText1;
    TextView kanaText2;
    TextView kanaText3;
    TextView kanaText4;
    View separatorLine3;
    View separatorLine4;
    View bottomLine;

    public KanaViewHolder(View itemView) {
      super(itemView);
      rowNameText = itemView.findViewById(R.id.rowNameTextView);
      kanaText0 = itemView.findViewById(R.id.itemTextView_0);
      kanaText1 = itemView.findViewById(R.id.itemTextView_1);
      kanaText2 = itemView.findViewById(R.id.itemTextView_2);
      kanaText3 = itemView.findViewById(R.id.itemTextView_3);
      kanaText4 = itemView.findViewById(R.id.itemTextView_4);
      separatorLine3 = itemView.findViewById(R.id.itemSeparateLine_3);
      separatorLine4 = itemView.findViewById(R.id.itemSeparateLine_4);
      bottomLine = itemView.findViewById(R.id.bottomLine);
    }
  }
  /**
   * Same five-column structure as the kana rows, without a row-name cell or bottom line.
   */
  public static class RomajiViewHolder extends RecyclerView.ViewHolder {
    TextView romajiText0;
    TextView romajiText1;
    TextView romajiText2;
    TextView romajiText3;
    TextView romajiText4;
    View separatorLine3;
    View separatorLine4;

    public RomajiViewHolder(View itemView) {
      super(itemView);
      romajiText0 = itemView.findViewById(R.id.romajiTextView_0);
      romajiText1 = itemView.findViewById(R.id.romajiTextView_1);
      romajiText2 = itemView.findViewById(R.id.romajiTextView_2);
      romajiText3 = itemView.findViewById(R.id.romajiTextView_3);
      romajiText4 = itemView.findViewById(R.id.romajiTextView_4);
      separatorLine3 = itemView.findViewById(R.id.romajiSeparateLine_3);
      separatorLine4 = itemView.findViewById(R.id.romajiSeparateLine_4);
    }
  }

  /**
   * Holds the single text view used for the sticky group heading.
   */
  public static class HeaderViewHolder extends RecyclerView.ViewHolder {
    TextView titleText;

    public HeaderViewHolder(View itemView) {
      super(itemView);
      titleText = itemView.findViewById(R.id.titleTextView);
    }
  }
}
