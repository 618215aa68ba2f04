package com.ixlevan.buacua3d;

import java.util.ArrayList;

public class CT  {
    public int[] CARDS_HINH_ANH = new int[] { R.drawable.nai_cube, R.drawable.bau_cube,
            R.drawable.ga_cube, R.drawable.ca_cube, R.drawable.cua_cube, R.drawable.tom_cube};
    private static ArrayList<int[]> mangCongThucs = new ArrayList<int[]>();
    private int[] mangCongThuc;

    /**
     * i must be 0..5. The static list is filled with the six rotations on the first construction
     * only, so each i gives the same rotation.
     */
    public CT(int i) {
        if (mangCongThucs.isEmpty()) {
            mangCongThucs.add(new int[]{0, 1, 2, 3, 4, 5});
            mangCongThucs.add(new int[]{1, 2, 3, 4, 5, 0});
            mangCongThucs.add(new int[]{2, 3, 4, 5, 0, 1});
            mangCongThucs.add(new int[]{3, 4, 5, 0, 1, 2});
            mangCongThucs.add(new int[]{4, 5, 0, 1, 2, 3});
            mangCongThucs.add(new int[]{5, 0, 1, 2, 3, 4});
        }
        mangCongThuc = mangCongThucs.get(i);


    }

    public int[] getMangCongThuc() {
        return mangCongThuc;
    }

    /**
     * Folds the sum down by 17, 11 or 5. For example, 3+4+5+6=18 gives 1. The result stays within
     * 0..5 only for sums up to 22.
     */
    public int CongThuc1(int o1, int o2, int o3, int o4) {
        int tong = o1 + o2 + o3 + o4;
        if (tong >= 17)tong -= 17;
        else if(tong >= 11)tong -= 11;
        else if(tong >= 5)tong -= 5; // nếu tổng từ 5 đến 10


        return tong;

    }

}
