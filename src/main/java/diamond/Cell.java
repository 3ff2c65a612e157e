/*
 * Holds the base state of one grid cell: its lifecycle state, type, selection and current effect.
 * Its screen position is not stored; it is derived by passing id to the grid. Subclasses override
 * paint, init, reset and effectSample. The two persist methods write and read the same fields in
 * the same order.
 */
package diamond;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Cell {

	public static final int STATE_UNINIT=-1;
	public static final int STATE_EMPTY=0;
	public static final int STATE_ACTIVE=1;

	public static final int EFFECT_NONE=0;
	public static final int EFFECT_DELETE=1;
	public static final int EFFECT_INIT=2;
	public static final int EFFECT_NEW=3;
	public static final int EFFECT_SELECT=4;
	public static final int EFFECT_DESELECT=5;
	public static final int EFFECT_DROP=6;
	public static final int EFFECT_SWAP=7;
	public static final int EFFECT_HIGHLIGHT=8;
	public static final int EFFECT_CUSTOM=100;
	/**
	 * Holds one of the EFFECT_ values; EFFECT_NONE means idle, which is what inEffect tests.
	 */
	protected int effect_state;
	protected int paint_offset_x;
	protected int paint_offset_y;

	protected int effect_param;

	protected int state;
	protected int type;
	protected int id;
	protected int swappedWithId;
	protected Grid grid;
	protected boolean selected;
	public void paint(Graphics g)
	{
	}
	public void init(){
	}
	public void reset(){
	}
	/**
	 * effectStart and effectDone bracket an effect, and in this base class effectSample reports it
	 * finished at once.
	 */
	public void effectStart(int ce){
		effect_state=ce;
	}
	public boolean effectSample(int ce){
		return true;
	}
	public void effectDone(int ce)
	{
		effect_state=EFFECT_NONE;
	}
	public boolean inEffect()
	{
		return effect_state!=EFFECT_NONE;
	}
	public int getEffectParam() {
		return effect_param;
	}
	public void setEffectParam(int param) {
		this.effect_param = param;
	}
	public int getId()
	{
		return id;
	}
	public int getEffectState() {
		return effect_state;
	}
	public void clearEffect()
	{
		effect_state=EFFECT_NONE;
	}
	public int getLastSwap()
	{
		return swappedWithId;
	}
	public int getState() {
		return state;
	}
	public boolean isEmpty()
	{
		return state==STATE_EMPTY;
	}
	public void setEmpty()
	{
		state=STATE_EMPTY;
	}
	/**
	 * For example, a left edge of 100 with CELLWIDTH 40 gives 100 + (40>>1) = 120.
	 */
	public int getCenterX()
	{
		return grid.getCellLeft(id)+(Grid.CELLWIDTH>>1);
	}
	public int getCenterY()
	{
		return grid.getCellTop(id)+(Grid.CELLHEIGHT>>1);
	}
	public int getLeft()
	{
		return grid.getCellLeft(id);
	}
	public int getTop()
	{
		return grid.getCellTop(id);
	}
	public int getBottom()
	{
		return grid.getCellBottom(id);
	}
	public int getRight()
	{
		return grid.getCellRight(id);
	}
	public int getWidth()
	{
		return Grid.CELLWIDTH;
	}
	public int getHeight()
	{
		return Grid.CELLHEIGHT;
	}
	public int getType()
	{
		return type;
	}
	public int getGridX()
	{
		return grid.getCellGridX(id);
	}
	public int getGridY()
	{
		return grid.getCellGridY(id);
	}
	public void setType(int t)
	{
		type=t;
	}
	public void select(boolean sel)
	{
		selected=sel;
	}
	public boolean isSelected()
	{
		return selected;
	}
	/**
	 * Both cells must be active, so an empty or uninitialised cell never matches, even one of the
	 * same type.
	 */
	public boolean isMatch(Cell checkCell)
	{
		return (this.state==STATE_ACTIVE && checkCell.getState() == STATE_ACTIVE && this.getType() == checkCell.getType());
	}

	/**
	 * The grid reference is not part of the record.
	 */
	public void persist(DataOutputStream dout) throws IOException {
		dout.writeInt(type);
		dout.writeInt(id);
		dout.writeInt(effect_state);
		dout.writeInt(state);
		dout.writeInt(paint_offset_x);
		dout.writeInt(paint_offset_y);
		dout.writeBoolean(selected);
		dout.writeInt(swappedWithId);
		dout.writeInt(effect_param);
	}

	/**
	 * Reads must follow the write order exactly, or every later field gets the wrong value.
	 */
	public void persist(DataInputStream din) throws IOException {
		type=din.readInt();
		id=din.readInt();
		effect_state=din.readInt();
		state=din.readInt();
		paint_offset_x=din.readInt();
		paint_offset_y=din.readInt();
		selected=din.readBoolean();
		swappedWithId=din.readInt();
		effect_param=din.readInt();
	}

}
