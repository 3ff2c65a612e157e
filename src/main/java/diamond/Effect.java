/*
 * Drives a timed frame animation, with the total time split evenly over the frames. start records
 * the clock, each sample call advances at most one frame once frameTime has elapsed, and isDone
 * needs both the last frame and the total time.
 */
package diamond;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Effect
{
	int time;
	int x;
	int y;
	int frames = 1;
	int frame;
	int frameTime;
	long startTime;
	long frameLast;
	boolean blockUI;
	protected Grid grid;
	public void setTime(int t)
	{
		time=t;
	}
	public void setFrames(int f)
	{
		frames=f;
	}
	public int getFrame()
	{
		return frame;
	}
	public void setX(int xpos)
	{
		x=xpos;
	}
	public void setY(int ypos)
	{
		y=ypos;
	}
	public int getX()
	{
		return x;
	}
	public int getY()
	{
		return y;
	}
	public void move(int xpos,int ypos)
	{
		x+=xpos;
		y+=ypos;
	}
	public void blockUI(boolean block)
	{
		blockUI=block;
	}
	public boolean isUIBlocking()
	{
		return blockUI;
	}
	public void start()
	{
		startTime=System.currentTimeMillis();
		frameLast=startTime;
		// Integer division: time 500 with 3 frames gives 166. frames must not be zero.
		frameTime = time/frames;
		frame=0;
	}
	public boolean isDone()
	{
		// If sampling is slow, the time can run out before the last frame is reached, so both
		// conditions are checked.
		if (frame<(frames-1))return false;
		return System.currentTimeMillis()>startTime+time;
	}
	public void sample()
	{
		// Each call advances at most one frame, so slow callers lag behind the clock instead of
		// skipping frames.
		if (System.currentTimeMillis()>(frameLast +frameTime))
		{
			frame++;
			frameLast=System.currentTimeMillis();
		}
	}
	public void paint(Graphics g){
		
	}
	/**
	 * startTime and frameLast are absolute clock values, so after a restore the elapsed time still
	 * counts from them.
	 */
	void persist(DataOutputStream dout) throws IOException {
		dout.writeLong(startTime);
		dout.writeLong(frameLast);
		dout.writeInt(time);
		dout.writeInt(frames);
		dout.writeInt(frameTime);
		dout.writeInt(frame);
		dout.writeInt(x);
		dout.writeInt(y);
		dout.writeBoolean(blockUI);
	}
	void persist(DataInputStream din) throws IOException {
		startTime=din.readLong();
		frameLast=din.readLong();
		time=din.readInt();
		frames=din.readInt();
		frameTime=din.readInt();
		frame=din.readInt();
		x=din.readInt();
		y=din.readInt();
		blockUI=din.readBoolean();
	}
	
	
}
