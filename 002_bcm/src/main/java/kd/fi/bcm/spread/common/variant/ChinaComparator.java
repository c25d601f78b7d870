/*
 * Lazily builds a RuleBasedCollator from the UTF-8 class-path resource common/py.txt and caches it
 * in _cmp. Later calls return that same Comparator, which orders Chinese strings by the file's
 * rules.
 */
package kd.fi.bcm.spread.common.variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.RuleBasedCollator;
import java.util.Comparator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * This class is used to compare Chinese character accord with the pinyin(phonetic notations) sequence
 * 按照拼音顺序比较中文的类
 * 	ChinaComparator.getInstance().compare("张三","李四");
 * 	ChinaComparator.getInstance().compare("张三","张三");
 */
public class ChinaComparator {

	private static int BUFFER_SIZE = 8096;
	/**
	 * This field is set without synchronization, so threads making the first call at the same time
	 * may each build a collator, and the last assignment is kept.
	 */
	private static Comparator<Object> _cmp = null;

	public static Comparator<Object> getInstance() {
		if (_cmp != null) {
			return _cmp;
		}
		StringBuilder rules = new StringBuilder(102400);
		int count = BUFFER_SIZE;
		char[] buffer = new char[BUFFER_SIZE];
		final ClassLoader cl = ChinaComparator.class.getClassLoader();
		try(InputStream is = cl.getResourceAsStream("common/py.txt")){
			if (is == null) {
				throw new RuntimeException(ResManager.loadKDString("文件common/py.txt不存在。","ChinaComparator_0","fi-bcm-common",new Object[0]));
			}
			try (InputStreamReader isr = new InputStreamReader(is, "UTF-8")){
				while ((count = isr.read(buffer, 0, BUFFER_SIZE)) >= 0) {
					rules.append(buffer, 0, count);
				}
				_cmp = new RuleBasedCollator(rules.toString());
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("加载资源文件common/py.txt。","ChinaComparator_1","fi-bcm-common",new Object[0]));
			}
		} catch (IOException e) {
			throw new RuntimeException(ResManager.loadKDString("文件common/py.txt不存在。","ChinaComparator_0","fi-bcm-common",new Object[0]), e);
		}

		return _cmp;
	}
}
