package com.ralnoro.iwawahome2.draggridview;

/**
 * 该接口为拖拽提供符合逻辑的且相关联的操作
 */
public interface DragOperations {
	
	/**
	 * 调整数据源中条目的顺序
	 * @param oldPosition 拖动起始位置
	 * @param newPosition 拖动终点位置
	 */
	public void reorderItems(int oldPosition, int newPosition);
	
	/**
	 * 实现拖动时所需要带的图标
	 * @param position 拖拽的起始位置
	 */
	public void setHideItem(int position);
	
	/**
	 * 实现拖动时图标闪烁 文件夹变色
	 * @param bgPosition  数据源数据背景图
	 * @param dragPosition 拖拽起始位置
	 */
	public void setShowBgItem(int bgPosition, int dragPosition);
	
	/**
	 * 实现新建文件夹
	 * @param dragPosition 拖动起始位置
	 * @param bgPosition 拖拽终点位置
	 */
	public void newFolder(int dragPosition, int bgPosition);
	
	/**
	 * 拖动文件夹时删除旧的item
	 * @param deletePosition 要删除的位置
	 */
	public void deleteOldItem(int deletePosition);
	
	/**
	 * 拖动文件夹中的item时愿文件夹中的数据进行相应的改变
	 * @param deletePosition 要删除的位置
	 * @param isFolderFinish true表示从文件夹拖出来了
	 */
	public void deleteFolderItem(int deletePosition,boolean isFolderFinish);
}
