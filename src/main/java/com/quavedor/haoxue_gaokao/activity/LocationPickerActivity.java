/*
 * Two lists: tapping a province fills the second list with its cities, and tapping a city saves
 * the pair to UserInfo, returns RESULT_OK and closes. The province is kept in a field between the
 * two taps.
 */
package com.quavedor.haoxue_gaokao.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavedor.haoxue_gaokao.BaseActivity;
import com.quavedor.haoxue_gaokao.R;
import com.quavedor.haoxue_gaokao.http.bean.UserInfo;

/**
 * Picks a province, then one of its cities, and stores them in UserInfo as the location.
 */
public class LocationPickerActivity extends BaseActivity {
    private String[] provinces;
    /**
     * Set by a province tap; the city list has no adapter until then, so no city can be tapped
     * first.
     */
    private String province;
    private ListView cityList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
        provinces = getResources().getStringArray(R.array.provinces);
        ListView provinceList = (ListView) findViewById(R.id.province_list);
        provinceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, provinces));
        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                province = provinces[position];
                // province_cities holds, at each index, the resource id of the city array for the
                // province at that index in provinces; tapping item 2 loads the array whose id
                // sits at index 2. The TypedArray is recycled once the id is read.
                TypedArray cities = getResources().obtainTypedArray(R.array.province_cities);
                cityList.setAdapter(new ArrayAdapter<>(LocationPickerActivity.this, android.R.layout.simple_list_item_1,
                        getResources().getStringArray(cities.getResourceId(position, 0))));
                cities.recycle();
            }
        });
        cityList = (ListView) findViewById(R.id.city_list);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserInfo userInfo = UserInfo.getInstance();
                userInfo.setLocation(province, (String) parent.getItemAtPosition(position));
                UserInfo.save();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
