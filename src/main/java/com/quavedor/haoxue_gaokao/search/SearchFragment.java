/*
 * Reusable search result list. Behaviour specific to courses or teachers comes from a
 * SearchDelegate, which fetches pages, turns response info into items, inflates rows and gives
 * each row a SearchItemDelegate. refresh stores a trimmed keyword and fetches through a Fetcher
 * when visible. The Fetcher callbacks replace or extend searchItemList, which the adapter reads,
 * and toggle the hot search views when there are no results. Pull down fetches again from the
 * start and pull up fetches the next page. Create instances with initFragment, because it sets the
 * delegate that every other method uses.
 */
package com.quavedor.haoxue_gaokao.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.HttpClient;
import com.quavedor.haoxue_gaokao.http.bean.CommonProtocol;
import com.quavedor.haoxue_gaokao.util.Fetcher;
import com.quavedor.haoxue_gaokao.util.ProgressUtil;
import com.quavedor.haoxue_gaokao.util.ToastUtil;
import com.quavedor.haoxue_gaokao.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

	/**
	 * Implementations supply all data access and row views; T is the item type that transformData
	 * produces and that the item delegate binds.
	 */
	public interface SearchDelegate<T> {

		/**
		 * Returns false when there is no hot search section; the result is stored inverted in
		 * noHotSearch.
		 */
		boolean showHotSearchResult(TextView hotSearchLabel, ViewGroup hotSearchContainer);

		List<T> transformData(String info);

		void fetchData(String keyword, int start, int offset, HttpClient.HttpCallback httpCallback);

		View inflateItemView(ViewGroup parent);

		SearchItemDelegate<T> getItemDelegate();

	}

	public interface SearchItemDelegate<T> {

		void onItemViewCreated(View itemView);

		void bindItemView(T item);

	}

	private String TAG = SearchFragment.class.getSimpleName();

	private SearchAdapter adapter;
	private CustomPullToRefreshRecyclerView refreshRecyclerView;
	private RecyclerView searchResultList;

	/**
	 * A raw type, so items pass as Object between transformData and bindItemView without a type
	 * check.
	 */
	private SearchDelegate searchDelegate;

	private View hotSearchLabel;
	private ViewGroup hotSearchResult;

	/**
	 * Starts empty, so the first refresh with a non-empty keyword counts as a change.
	 */
	private String keyword = "";
	private List<Object> searchItemList = new ArrayList<>();

	private boolean noHotSearch;
	private View rootView;

	public void refresh(String keyword) {
		String newKeyword = TextUtils.isEmpty(keyword) ? "" : keyword.trim();
		// An unchanged keyword triggers no fetch, including text that trims to the same keyword:
		// "math " after "math" is ignored.
		if (!this.keyword.equals(newKeyword)) {
			this.keyword = newKeyword;
			// A hidden fragment only records the keyword; onHiddenChanged fetches it once the
			// fragment is shown.
			if (isVisible()) {
				searchFetcher.fetch();
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Becoming shown resets the hot search views and fetches again for the stored keyword, as
		// happens on a tab switch.
		if (!hidden) {
			switchHotSearchView(!noHotSearch);
			searchFetcher.fetch();
		}
	}

	/**
	 * Returns true when the list is empty after the check.
	 */
	private boolean checkToShowEmptyView() {
		boolean hasResults = false;
		// An empty keyword drops any earlier results so the hot search section comes back.
		if (TextUtils.isEmpty(keyword)) {
			searchItemList.clear();
		}

		hasResults = !searchItemList.isEmpty();
		// Hot search shows only when the delegate has a section and there are no results.
		switchHotSearchView(!noHotSearch && !hasResults);

		return !hasResults;
	}

	private Fetcher searchFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
		@Override
		public int onSuccess(int current, CommonProtocol result) {
			ProgressUtil.dismiss();
			refreshRecyclerView.onRefreshComplete();

			List<Object> resultList = searchDelegate.transformData(result.info);
			// When current is 0 the list is cleared before adding, so that page replaces the old
			// results; otherwise the page is appended.
			if (current == 0) {
				searchItemList.clear();
			}

			if (resultList != null) {
				searchItemList.addAll(resultList);
			}

			if (checkToShowEmptyView()) {
				ToastUtil.show("未找到查询结果 !");
			}

			adapter.notifyDataSetChanged();
			// The count goes back to the Fetcher, and a null list counts as 0.
			return resultList == null ? 0 : resultList.size();
		}

		@Override
		public int onFailure(int current, CommonProtocol result) {
			ProgressUtil.dismiss();
			refreshRecyclerView.onRefreshComplete();
			return 0;
		}
	}) {
		@Override
		protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
			// Runs before every request so that an emptied keyword clears the list and restores
			// hot search first.
			checkToShowEmptyView();

			if (!TextUtils.isEmpty(keyword)) {
				ProgressUtil.show(getActivity(), "搜索中...");
				searchDelegate.fetchData(keyword, start, offset, httpCallback);
			} else {
				// An empty keyword sends no request; the adapter is told about the cleared list
				// and any pull-to-refresh spinner is stopped.
				adapter.notifyDataSetChanged();
				refreshRecyclerView.onRefreshComplete();
			}
		}
	};

	class SearchItemViewHolder<T> extends RecyclerView.ViewHolder {
		private SearchItemDelegate<T> searchItemDelegate;

		public SearchItemViewHolder(View itemView) {
			super(itemView);
			// Each holder takes its own item delegate from the fragment's delegate and keeps it
			// for every item it binds later.
			searchItemDelegate = searchDelegate.getItemDelegate();
			searchItemDelegate.onItemViewCreated(itemView);
		}

		void bindData(T searchItem) {
			searchItemDelegate.bindItemView(searchItem);
		}
	}

	class SearchAdapter extends RecyclerView.Adapter<SearchItemViewHolder> {

		@Override
		public SearchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View rootView = searchDelegate.inflateItemView(parent);
			return new SearchItemViewHolder(rootView);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onBindViewHolder(SearchItemViewHolder holder, int position) {
			// The holder is a raw type, so bindData accepts an Object; the item must be of the
			// type the delegate expects.
			Object item = searchItemList.get(position);
			holder.bindData(item);
		}

		@Override
		public int getItemCount() {
			return searchItemList.size();
		}
	}

	public static SearchFragment initFragment(FragmentActivity caller, String fragmentTag, SearchDelegate delegate) {
		SearchFragment fragment = new SearchFragment();
		fragment.searchDelegate = delegate;
		// Appends the tag to TAG: "course_search" gives "SearchFragment-course_search".
		fragment.TAG += "-" + fragmentTag;
		FragmentManager fragmentManager = caller.getSupportFragmentManager();
		// Adds the fragment under its tag in R.id.fragment_container; allowing state loss lets
		// this run even after the state is saved.
		fragmentManager.beginTransaction().add(R.id.fragment_container, fragment, fragmentTag).commitAllowingStateLoss();
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Inflated without a parent, so layout attributes on the root of fragment_search are not
		// resolved against the container.
		rootView = inflater.inflate(R.layout.fragment_search, null);

		hotSearchLabel = rootView.findViewById(R.id.hot_search_label);
		hotSearchResult = (ViewGroup) rootView.findViewById(R.id.hot_search_result);

		refreshRecyclerView = (CustomPullToRefreshRecyclerView) rootView.findViewById(R.id.search_result_list);

		searchResultList = refreshRecyclerView.getRefreshableView();
		searchResultList.setHasFixedSize(true);
		searchResultList.setLayoutManager(new LinearLayoutManager(getActivity()));

		adapter = new SearchAdapter();
		searchResultList.setAdapter(adapter);

		// Evaluated on each view creation; checkToShowEmptyView and onHiddenChanged read
		// noHotSearch afterwards.
		noHotSearch = !searchDelegate.showHotSearchResult((TextView) hotSearchLabel, hotSearchResult);

		refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
			@Override
			public void onPullDownToRefresh() {
				searchFetcher.fetch();
			}

			@Override
			public void onPullUpToLoadMore() {
				searchFetcher.fetchMore();
			}
		});

		return rootView;
	}

	private void switchHotSearchView(boolean show) {
		hotSearchLabel.setVisibility(show ? View.VISIBLE : View.GONE);
		hotSearchResult.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
