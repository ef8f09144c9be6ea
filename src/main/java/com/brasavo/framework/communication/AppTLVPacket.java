/*
 * Models one tag-length-value packet as a tree node: a plain tag holds a slice of a byte array,
 * while a nested tag holds child packets instead. Tag rules come from the TLVProtocol singleton,
 * which decides whether a main tag is nested, carries a sub tag, and how many bytes tag and length
 * take. calculateValueLength walks the tree to fill in each node's length, and toString prints the
 * tree indented by depth. Attributes come from the inherited holder, so a packet also carries
 * named values beside its bytes.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.BytesTool;

import java.util.Collection;
import java.util.LinkedList;

/**
 * TLV数据包。
 */
public class AppTLVPacket extends SimpleAttributeHolder implements AppProtocolPacket {
	

	
	/**
	 * Main tag byte; TLVProtocol reads it to tell nested from plain tags and whether a sub tag
	 * follows.
	 */
	private byte mainTag;
	private byte subTag;
	/**
	 * Stored value length; it changes only through setValueLength or calculateValueLength, so
	 * toString shows a stale value until one of them runs.
	 */
	private int length;//值的长度
	/**
	 * The value lives at dataValueOffset for dataValueLength bytes, so a packet can point into a
	 * larger buffer without copying.
	 */
	private byte[] dataValue;
	private int dataValueOffset;
	private int dataValueLength;

	/**
	 * Parent is set by appendChild, and toString uses the chain of parents to compute indentation.
	 */
	private AppTLVPacket parent;
	/**
	 * Stays null until the first appendChild, so getChildren may return null.
	 */
	private LinkedList<AppTLVPacket> children;
	/**
	 * 当前已经获取到的数值的长度(去除包头部分).
	 */
	private int currentValueLength;

	/**
	 * @return the length
	 */
	public int getValueLength() {
		return length;
	}
	
	/**
	 * @return the dataValueOffset
	 */
	public int getDataValueOffset() {
		return dataValueOffset;
	}

	/**
	 * @return the dataValueLength
	 */
	public int getDataValueLength() {
		return dataValueLength;
	}
	
	/**
	 * @return the dataValue
	 */
	public byte[] getDataValue() {
		return dataValue;
	}
	

	/**
	 * @param length the length to set
	 */
	public void setValueLength(int length) {
		this.length = length;
	}

	/**
	 * @param dataValueOffset the dataValueOffset to set
	 */
	public void setDataValueOffset(int dataValueOffset) {
		this.dataValueOffset = dataValueOffset;
	}

	/**
	 * @param dataValueLength the dataValueLength to set
	 */
	public void setDataValueLength(int dataValueLength) {
		this.dataValueLength = dataValueLength;
	}

	public AppTLVPacket() {
		
	}
	
	/**
	 * 构造方法
	 * @param mainTag 主Tag
	 * @param subTag 子Tag
	 * @param dataValue 所有内容
	 */
	public AppTLVPacket(byte mainTag, byte subTag, byte[] dataValue){
		// A null array gives length 0, so a nested packet can be built with null content.
		this(mainTag, subTag, dataValue, 0, dataValue==null ? 0 : dataValue.length);
	}
	/**
	 * 构造方法
	 * @param mainTag 主Tag
	 * @param subTag 子Tag
	 * @param dataValue 所有内容
	 * @param dataValueOffset 数据内容偏移
	 * @param dataValueLength 数据内容长度
	 */
	public AppTLVPacket(byte mainTag, byte subTag, byte[] dataValue, int dataValueOffset, int dataValueLength){
		// A nested tag rejects any non-null array, even one of length zero.
		if(TLVProtocol.getInstance().isNestedTag(mainTag) && (dataValue != null )){
			throw new IllegalArgumentException("嵌套TLV的dataValue应该为null或者dataValueLength==0!");
		}
		if(dataValue != null){
			// The slice must fit the array: offset 2 with length 5 needs at least 7 bytes.
			if(dataValueLength < 0 || dataValueOffset < 0 || dataValue.length < (dataValueOffset+dataValueLength)){
				throw new IllegalArgumentException("无效参数!参数: dataValueOffset="+dataValueOffset+" dataValueLength="+dataValueLength);
			}
		}
		this.mainTag = mainTag;
		this.subTag = subTag;
		this.dataValue = dataValue;
		// With a null array offset and length stay 0, and the offset and length arguments are
		// ignored.
		this.dataValueOffset = 0;
		if(dataValue != null){
			this.dataValueOffset = dataValueOffset;
			this.dataValueLength = dataValueLength;
		}
	}
	
	/**
	 * @return the mainTag
	 */
	public byte getMainTag() {
		return mainTag;
	}
	
	/**
	 * 设置MainTag
	 * @param mainTag
	 */
	public void setMainTag(byte mainTag){
		this.mainTag = mainTag;
	}
	/**
	 * 获取mainTag的值。
	 * @return mainTag的值。
	 */
	public byte getMainTagValue(){
		return TLVProtocol.getInstance().getMainTagValue(this.mainTag);
	}
	
	/**
	 * 获取Tag占用的字节数
	 * @return Tag占用的字节数
	 */
	public int getTagBytesLength(){
		return TLVProtocol.getInstance().getTagBytesLength(this.mainTag);
	}
	
	int getLengthBytesLength(){
		return TLVProtocol.getInstance().getLengthBytesLength(this.length);
	}
	
	/**
	 * 将子包添加到当前的Children中
	 * @param child
	 * @return 当前数据包
	 */
	public AppTLVPacket appendChild(AppTLVPacket child){
		// Only nested tags may hold children; plain tags throw, while a null child is silently
		// ignored.
		if(!isNestedTag()){
			throw new RuntimeException("不是嵌套tag，不能Append Child!");
		}
		if(child == null) return this;
		if(this.children == null){
			children = new LinkedList<AppTLVPacket>();
		}
		children.add(child);
		// The child's parent link is set to this packet after it is appended, which keeps isRoot
		// and toString depth consistent.
		child.setParent(this);
		return this;
	}
	/**
	 * 获取子Tag值。
	 * @return 子Tag值。
	 */
	public byte getSubTag(){
		return this.subTag;
	}
	/**
	 * 设置子Tag值。
	 * @param subTag 子Tag值。
	 */
	public void setSubTag(byte subTag){
		this.subTag = subTag;
	}
	
	/**
	 * 设置实际值。
	 * @param dataValue 实际值。
	 */
	public void setDataValue(byte[] dataValue){
		// This keeps the rule that nested packets never hold raw bytes; a plain packet's slice is
		// reset to cover the whole new array.
		if(this.isNestedTag() && dataValue != null){
			throw new RuntimeException("嵌套tag不能设置dataValue,dataValue必须为null!");
		}
		this.dataValue = dataValue;
		this.dataValueOffset = 0;
		this.dataValueLength = dataValue == null ? 0 : dataValue.length;
	}
	
	/**
	 * 设置父节点.
	 * @param p 父节点。
	 */
	public void setParent(AppTLVPacket p){
		parent = p;
	}
	
	/**
	 * 是否有子Tag。
	 * @return 若有子Tag则返回true，否则返回false。
	 */
	public boolean haveSubTag(){
		return TLVProtocol.getInstance().haveSubTag(this.mainTag);
	}
	
	/**
	 * 是否是嵌套Tag。
	 * @return 若是嵌套Tag返回true，否则返回false。
	 */
	public boolean isNestedTag(){
		return TLVProtocol.getInstance().isNestedTag(this.mainTag);
	}
	
	/**
	 * 是否是根节点。
	 * @return 若是根节点返回true，否则返回false。
	 */
	public boolean isRoot(){
		if(getParent() == null) return true;
		return false;
	}
	/**
	 * 是否有子节点。
	 * @return 若有子节点返回true，否则返回false。
	 */
	public boolean haveChildren(){
		// A nested packet counts as childless both before any append and when its list is empty.
		Collection<AppTLVPacket> children = getChildren();
		if(children == null) return false;
		return !children.isEmpty();
	}
	/**
	 * 获取第一个子节点。
	 * @return 第一个子节点。
	 */
	public AppTLVPacket getFirstChild(){
		if (children != null) {
			return children.peek();
		}
		
		return null;
	}
	
	/**
	 * 获取父节点。
	 * @return 父节点。
	 */
	public AppTLVPacket getParent(){
		return parent;
	}
	
	/**
	 * @return the children
	 */
	public Collection<AppTLVPacket> getChildren() {
		return children;
	}
	
	/**
	 * 计算当前数据包的值长度
	 * @return 返回值长度
	 */
	public int calculateValueLength(){
		// For plain tags the value length is the slice length, or 0 when the array is null.
		if(!isNestedTag()){//简单Tag
			if(this.dataValue == null){
				length = 0;
			}else{
				length = dataValueLength;
				if(length > 32767){
					throw new RuntimeException("Data length must be less than 32767 bytes！ ");
				}
			}
			return length;
		}else{//嵌套Tag
			// A nested packet with no children has length 0.
			if(!haveChildren()){
				length = 0;
				return length;
			}
			//计算子节点长度
			length = 0;
			// Each child adds its own value length plus header bytes; calling it recursively also
			// stores each descendant's length. A child with a sub tag and 200 value bytes adds 200
			// + 2 + 2 = 204.
			for(AppTLVPacket p : children){
				int len = p.calculateValueLength();
				
				// Lengths above 127 are counted as two bytes, smaller ones as one.
				if(p.length > 127){
					len +=2;
				}
				else len += 1;
				// Tags with a sub tag are counted as two bytes, otherwise one.
				if(p.haveSubTag()){
					len += 2;
				}else len += 1;
				length += len;
			}
			
			// The 32767 limit applies to the sum, so children that pass alone can still fail
			// together.
			if(length > 32767){
				throw new RuntimeException("Data length must be less than 32767 bytes！ ");
			}
			return length;
		}
	}
	
	public int getCurrentValueLength() {
		return currentValueLength;
	}

	public void setCurrentValueLength(int currentValueLength) {
		this.currentValueLength = currentValueLength;
	}

	@Override
	public String toString(){
		StringBuilder b = new StringBuilder(128);
		AppTLVPacket p = this;
		
		// Three spaces of indentation per ancestor, so the root prints flush left.
		while((p = p.parent) != null){
			b.append(' ').append(' ').append(' ');
		}

		String s1 ;
		s1 = Integer.toHexString(mainTag&0xFF);
		b.append("TLVPacket [ mainTag=");
		
		// Pads single-digit hex to two characters, so tag 0x5 prints as 05.
		if(s1.length() == 1) b.append('0');
		b.append(s1);

		if(this.haveSubTag()){
			s1 = Integer.toHexString(subTag&0xFF);
			b.append(" subTag=");
			if(s1.length() == 1) b.append('0');
			b.append(s1);
		}
		
		b.append(" length=");
		s1 = Integer.toHexString(this.length);
		// A one-byte length field pads to two digits; a wider one pads only a three-digit value to
		// four, so 0x1F4 prints as 01f4.
		if(getLengthBytesLength() == 1){
			if(s1.length() == 1) b.append('0');
		}else {
			if(s1.length() == 3) b.append('0');
		}
		
		b.append(s1);
		
		
		// Plain tags print their data in hex inside the brackets, and nested tags print each child
		// on its own line after the closing bracket.
		if(!isNestedTag()){
			b.append(" data=");
			if(dataValue == null){
				b.append("null");
			}else {
				b.append(BytesTool.byteArrayToHexString(dataValue, dataValueOffset, dataValueLength));
			}
			b.append(']');
		}else {
			b.append(']');
			if(children != null){
				for(AppTLVPacket child : children){
					assert(child != this);
					b.append('\n').append(child);
				}
			}
		}

		return b.toString();
	}
}
