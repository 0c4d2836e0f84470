package jp.co.velbemex.android.elenote.calendar.container;

/**
 * One entry of the refill (design) catalogue: keys NAME, IMG, DESC and PACKAGE of the JSON list.
 */
public class RefillData {
	/** 名前 */
	private String name;
	/** 画像のURL */
	private String img;
	/** 説明 */
	private String desc;
	/** パッケージ名 */
	private String packageName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
