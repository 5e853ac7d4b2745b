package cn.belrotor.lnx.gmud.simple.core;

/** Items 0..91 (0 is none); 91 is the highest id the code names. */
class NameTable {

    static final String[] names = {
            "无", "馒头", "兽皮", "烧饼", "水袋", "铁矿", "草药", "火折", "蜡烛", "麻布",
            "木料", "钢刀", "铁锤", "草帽", "石子", "瓦罐", "竹篮", "长剑", "油灯", "麻绳",
            "铜锁", "木杖", "皮鞭", "布鞋", "斗笠", "扇子", "算盘", "毛笔", "玉佩", "玉石",
            "砚台", "竹笛", "风筝", "鱼干", "米袋", "针线", "剪刀", "铜盆", "木碗", "竹筷",
            "药丸", "香囊", "酒葫芦", "灵药", "棋盘", "雨伞", "铜镜", "陶碗", "木梳", "手帕",
            "草鞋", "腰带", "包袱", "水壶", "干粮", "粗盐", "糖块", "核桃", "红枣", "柿饼",
            "铜铃", "木鱼", "木盒", "竹席", "蒲团", "灯笼", "年画", "对联", "花瓶", "陶土",
            "皮甲", "香茶", "茶叶", "钓竿", "鲜鱼", "铜钱串", "鱼饵", "宝剑", "铁片", "金令",
            "银令", "铜令", "铁令", "玉令", "木令", "石令", "骨令", "书信", "残卷", "布袋",
            "山门令", "石门令",
    };

    /**
     * [0] type (2 weapon, 3 armor, 0 neither), [1] weapon kind or armor slot, [2] weapon speed
     * and force tier or armor passive bonus, [3] attack bonus, [4] parry bonus.
     */
    static final int[][] entries = new int[92][5];

    static {
        // The trial's weapons 刀 剑 杖 鞭, on the smithy's down, up, left and right keys
        entries[11] = new int[]{2, 6, 5, 3, 0};
        entries[17] = new int[]{2, 1, 5, 2, 2};
        entries[21] = new int[]{2, 7, 4, 2, 3};
        entries[22] = new int[]{2, 9, 6, 3, 1};
        // The smithy's crafted sword; [4] also adds speed
        entries[77] = new int[]{2, 1, 10, 5, 8};
        entries[70] = new int[]{3, 1, 3, 0, 4};
        // The fishing rod worn in slot 9 for the pond
        entries[73] = new int[]{3, 9, 0, 0, 0};
    }
}
