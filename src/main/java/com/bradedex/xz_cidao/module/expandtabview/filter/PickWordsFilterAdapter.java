/*
 * Builds a two-column picker for choosing which words to study, and reports the choice through
 * shared state rather than through listener arguments. The left column holds four fixed
 * categories. The first category lists the unlocked lessons, which are read from
 * NoteBookManager.session when the adapter is constructed. Picking a lesson rebuilds the left
 * column so that it shows that lesson's stages. Picking a final child writes the choice into the
 * BookState instance and the FilterStateHolder singleton, then calls dispatchResult. The enabled
 * flag gates every change to that state.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.bradedex.xz_cidao.base.NoteBookManager;
import com.bradedex.xz_cidao.module.expandtabview.filter.adapter.CheckedItemAdapter;
import com.bradedex.xz_cidao.module.expandtabview.filter.adapter.FilterAdapter;
import com.bradedex.xz_cidao.module.expandtabview.filter.model.FilterItem;
import com.bradedex.xz_cidao.module.expandtabview.filter.model.FilterStateHolder;
import com.bradedex.xz_cidao.module.expandtabview.filter.listener.FilterResultListener;
import com.bradedex.xz_cidao.module.expandtabview.filter.util.FilterUtils;
import com.bradedex.xz_cidao.module.expandtabview.filter.typeview.DoubleListView;
import com.bradedex.xz_cidao.module.expandtabview.filter.view.FilterCheckedTextView;
import com.bradedex.xz_cidao.module.book.BookInfo;
import com.bradedex.xz_cidao.module.book.BookSelectListener;
import com.bradedex.xz_cidao.module.book.BookState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PickWordsFilterAdapter implements FilterAdapter{
	
	private final Context context;

	private String[] titles;
	private FilterResultListener resultListener;
	/**
	 * Filled by loadClasses in the constructor, so the empty list created here is replaced
	 * straight away; it only ever holds unlocked lessons, in session order.
	 */
	private List<BookInfo> classes = new ArrayList<BookInfo>(); // 单元列表
	private BookSelectListener selectionListener; // 记录选择状态改变的回调
	/**
	 * Public and taken from BookState.getInstance(); setSelection writes into it and
	 * dispatchResult hands it to selectionListener.
	 */
	public BookState selection = BookState.getInstance();
	/**
	 * When false, taps still expand children but leave selection and FilterStateHolder untouched.
	 */
	private boolean enabled = true;
	
	private CheckedItemAdapter<FilterItem> leftAdapter;
	private CheckedItemAdapter<String> rightAdapter;
	/**
	 * Created on the first setupLists call and reused afterwards, with reset() clearing it each
	 * time.
	 */
	DoubleListView<FilterItem, Integer, String> listView;

	public PickWordsFilterAdapter(Context context, String[] titles,
			FilterResultListener resultListener) {
		super();
		this.context = context;
		this.titles = titles;
		this.resultListener = resultListener;
		classes = loadClasses();
	}
	
	// 获取已解锁的单元数据
    private List<BookInfo> loadClasses() {
        List<BookInfo> classes = new ArrayList<BookInfo>();
        // Locked lessons are skipped, so a position in the resulting list need not equal the
        // session index; with lessons 0 and 2 unlocked, lesson 2 ends up at position 1.
        int class_size = NoteBookManager.session.getLessonCount();// get the number of
														// books
        for (int i = 0; i < class_size; ++i) {
            if (NoteBookManager.session.isUnlocked(i)) {
                BookInfo unlock = new BookInfo();
                unlock.setName(NoteBookManager.session.getTitle(i));

                ArrayList<Integer> stages = NoteBookManager.session.getLessonNumbers(i); // stage list
                unlock.setPageIds(stages);

                Log.i("pickwords", "getClasses unlock.getClassName" + unlock.getName());
                for(int j=0;j<stages.size();j++){
                	Log.i("pickwords", "getClasses unlock.stage" + unlock.getPageIds().get(j));
                }
                classes.add(unlock);
            }
        }
        return classes;
    }

	/**
	 * With closeCurrent true, selectionListener is called without a null check, so
	 * setSelectionListener must run before the user can make a final pick.
	 */
	private void dispatchResult(boolean closeCurrent) {
		if (closeCurrent) {
			selectionListener.onBookSelected(selection);
		}
		// call listener
		if (resultListener != null) {
			// Passes fixed placeholder values; listeners read the actual choice from
			// FilterStateHolder and BookState.
			resultListener.onFilterDone(0, "", "", closeCurrent);
		}
	}
	
	/**
	 * lastPage is reused as a category code (0 lessons, 2 "生词本", 3 "最近错词", 1 "被删除单词") and, in
	 * getChildren, as the left-column position; stageIndex is stored through setPageCount.
	 */
	private void setSelection(String bookName, String bookPath, int lastPage, int unitIndex, int stageIndex){
		selection.setBookName(bookName);
		selection.setBookPath(bookPath);
		selection.setLastPage(lastPage);
		selection.setPageIndex(unitIndex);
		selection.setPageCount(stageIndex);
	}

	@Override
	public View createView(int position, FrameLayout parentContainer) {
		return buildView();
	}

	@Override
	public String getTitle(int position) {
		return titles[position];
	}

	@Override
	public int getCount() {
		return titles.length;
	}
	
	public View buildView() {
		
		setupLists();
		final List<String> emptyList = new ArrayList<String>();

		listView.setChildListProvider(
				new DoubleListView.ChildListProvider<FilterItem, Integer, String>() {

					@Override
					public List<String> getChildren(FilterItem item,
							int position) {
						List<String> items = item.items;
						
						if(enabled){
							// Resets the selection only when the user moves to a different left
							// row, so returning to the same row keeps a stage already chosen.
							if(selection.getLastPage() != position){
								setSelection(item.name, "", position, 0, 0);
							}

							// 没有二级选项时，直接以一级选项作为结果
							if (!FilterUtils.hasItems(items)) {
								FilterStateHolder.getInstance().label = item.name;
								FilterStateHolder.getInstance().value = "";
								FilterStateHolder.getInstance().mode = 1;
								FilterStateHolder.getInstance().summary = item.name;
							}
						}
						return items;
					}
				}).setItemSelectListener(
				new DoubleListView.ItemSelectListener<FilterItem, Integer, String>() {

					@Override
					public void onItemSelected(final FilterItem item, int position, String child) {
						if(!enabled) return;
						
						// Only the untouched first category matches here, because after the
						// rebuild the first item is renamed "按课选择 - " plus the lesson name.
						if(item.name.equals("按课选择")){
							// 填充 按课选择 数据
							List<FilterItem> filterItemListUnit = new ArrayList<FilterItem>();
							FilterItem filterItemUnit = new FilterItem();
							filterItemUnit.name = "按课选择 - " + child;
							
							List<String> stageListUnit = new ArrayList<String>();
							stageListUnit.add("全部选择");
							// position indexes classes directly, so it must fall inside the
							// unlocked-lesson list or get() throws.
							for (int i = 0; i < classes.get(position).getPageIds().size(); i++) {
								// Builds labels such as "第3关" from the stored page ids; the branch
								// below recovers the number from this text.
								stageListUnit.add("第"
										+ classes.get(position).getPageIds().get(i)
										+ "关");
							}
	
							filterItemUnit.items = stageListUnit;
							filterItemListUnit.add(filterItemUnit);
							
							// 填充 生词本 数据
							FilterItem filterItemWordbook = new FilterItem();
							filterItemWordbook.name = "生词本";
							List<String> stageListWordbook = new ArrayList<String>();
							stageListWordbook.add("随机选择15个单词");
							stageListWordbook.add("全部选择");
							filterItemWordbook.items = stageListWordbook;
							filterItemListUnit.add(filterItemWordbook);
							
							// 填充 最近错词 数据
							FilterItem filterItemWrongword = new FilterItem();
							filterItemWrongword.name = "最近错词";
							List<String> stageListWrongword = new ArrayList<String>();
							stageListWrongword.add("最近出错的15个单词");
							stageListWrongword.add("全部选择");
							filterItemWrongword.items = stageListWrongword;
							filterItemListUnit.add(filterItemWrongword);
							
							// 填充 被删除单词 数据
							FilterItem filterItemDeleted = new FilterItem();
							filterItemDeleted.name = "被删除单词";
							List<String> stageListDeleted = new ArrayList<String>();
							stageListDeleted.add("随机选择15个单词");
							stageListDeleted.add("全部选择");
							filterItemDeleted.items = stageListDeleted;
							filterItemListUnit.add(filterItemDeleted);
							
							// Sets lastPage to 0 so that the rebuilt left list highlights its
							// first row, the per-lesson entry, whose stages are shown on the
							// right.
							setSelection("按课选择", child, 0, position, 0);
							listView.setLeftList(filterItemListUnit, selection.getLastPage());
							listView.setRightList(filterItemListUnit.get(0).items, 0);
						}else if(item.name.trim().contains("按课选择 - 第")){
							
							String book;
							// The lesson name saved as bookPath when the lesson was picked is
							// reused for the summary.
							book = selection.getBookPath();
							String text = book + " - " + child;
							
							// Every non-digit is stripped, so "第12关" parses as 12; the entry
							// "全部选择" has no digits, and the failed parse leaves unitNumber at 0.
							Pattern p = Pattern.compile("[^0-9]");
							Matcher m = p.matcher(child);
							int unitNumber = 0;
							try {
								unitNumber = Integer.parseInt(m.replaceAll("").trim());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							Log.i("pickwords", "stageNumber = "+unitNumber);
							// Keeps the lesson index saved earlier in pageIndex and stores the
							// stage number as the page count.
							setSelection("按课选择", book, 0, selection.getPageIndex(), unitNumber);
										
							FilterStateHolder.getInstance().label = item.name;
							FilterStateHolder.getInstance().value = child;
							FilterStateHolder.getInstance().mode = 0;
							FilterStateHolder.getInstance().summary = text;				
							dispatchResult(true);
						}else{
							// A name matching none of the cases leaves the selection as it was,
							// but the state and result below are still written and dispatched.
							switch(item.name.trim()){
							case "生词本":
								setSelection("生词本", child, 2, position, 0);	
								break;
							case "最近错词":
								setSelection("最近错词", child, 3, position, 0);			
								break;
							case "被删除单词":
								setSelection("被删除单词", child, 1, position, 0);
								break;
							}
							FilterStateHolder.getInstance().label = item.name;
							FilterStateHolder.getInstance().value = child;
							FilterStateHolder.getInstance().mode = 0;
							FilterStateHolder.getInstance().summary = item.name +" - "+child;				
							dispatchResult(true);
						}
					}
				});
		
        return listView;
	}
	
	public void setupLists() {
		
		// Each adapter is built once and reused across rebuilds; only the lists passed to the view
		// change.
		if (leftAdapter == null) {
			leftAdapter = new CheckedItemAdapter<FilterItem>(null, context) {

				@Override
				public String getText(FilterItem item) {
					return item.name;
				}

				@Override
				protected void styleView(FilterCheckedTextView view) {
				}

			};
		}

		if (rightAdapter == null) {
			// The right column differs from the left only in its white row background.
			rightAdapter = new CheckedItemAdapter<String>(null, context) {

				@Override
				protected void styleView(FilterCheckedTextView view) {
					view.setBackgroundResource(android.R.color.white);
				}

				@Override
				public String getText(String text) {
					return text;
				}

			};
		}
		
		// 以下固化数据
		setSelection("按课选择", "", 0, 0, 0);
		// The three fixed categories repeat the ones built in onItemSelected, so a change to their
		// children must be made in both places.
		List<FilterItem> filterItemList = new ArrayList<FilterItem>();
		
		// 填充 按课选择 数据
		FilterItem filterItemUnit = new FilterItem();
		filterItemUnit.name = "按课选择";
		List<String> stageListUnit = new ArrayList<String>();
		for (int i = 0; i < classes.size(); i++) {
			stageListUnit.add(classes.get(i).getName());
		}
		filterItemUnit.items = stageListUnit;
		filterItemList.add(filterItemUnit);
		
		// 填充 生词本 数据
		FilterItem filterItemWordbook = new FilterItem();
		filterItemWordbook.name = "生词本";
		List<String> stageListWordbook = new ArrayList<String>();
		stageListWordbook.add("随机选择15个单词");
		stageListWordbook.add("全部选择");
		filterItemWordbook.items = stageListWordbook;
		filterItemList.add(filterItemWordbook);
		
		// 填充 最近错词 数据
		FilterItem filterItemWrongword = new FilterItem();
		filterItemWrongword.name = "最近错词";
		List<String> stageListWrongword = new ArrayList<String>();
		stageListWrongword.add("最近出错的15个单词");
		stageListWrongword.add("全部选择");
		filterItemWrongword.items = stageListWrongword;
		filterItemList.add(filterItemWrongword);
		
		// 填充 被删除单词 数据
		FilterItem filterItemDeleted = new FilterItem();
		filterItemDeleted.name = "被删除单词";
		List<String> stageListDeleted = new ArrayList<String>();
		stageListDeleted.add("随机选择15个单词");
		stageListDeleted.add("全部选择");
		filterItemDeleted.items = stageListDeleted;
		filterItemList.add(filterItemDeleted);

		if (listView == null) {
			listView = new DoubleListView<FilterItem, Integer, String>(context);
		}

		// Clears any earlier state, such as the per-lesson left list, before the default lists are
		// attached again.
		listView.reset();

		listView.setLeftAdapter(leftAdapter);
		listView.setRightAdapter(rightAdapter);
		listView.setLeftList(filterItemList, 0);
		// The right column starts with the lesson names, matching left row 0.
		listView.setRightList(filterItemList.get(0).items, 0);
		/** 初始化 FilterStateHolder */
		FilterStateHolder.getInstance().label = "按课选择";
		FilterStateHolder.getInstance().value = "";
		FilterStateHolder.getInstance().mode = 0;
		FilterStateHolder.getInstance().summary = "按课选择";
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSelectionListener(BookSelectListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	@Override
	public int getDefaultPosition(int position) {
		return 0;
	}

}
