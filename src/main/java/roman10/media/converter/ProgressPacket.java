package roman10.media.converter;

/**
 * This class is used to store the conversion progress message
 */
public class ProgressPacket {
	public int msgType;
	public int numOfSecondsSoFar;
	public long convertedFrame;
	public long convertRate;
	
	/**
	 * Constructor
	 */
	public ProgressPacket(){
		// Every field starts at zero.
		msgType=0;
		numOfSecondsSoFar=0;
		convertedFrame=0;
		convertRate=0;
	}
	
	/**
	 * Compare whether this progress packet is the same as another
	 * @param pp the object to be compared to
	 * @return true when the two objects have the same content
	 */
	public boolean compare(ProgressPacket pp){
		// This compares all four fields one by one. equals is not overridden, so this is the
		// content check.
		return (this.msgType==pp.msgType) && (this.convertedFrame==pp.convertedFrame) &&
		(this.convertRate==pp.convertRate) && (this.numOfSecondsSoFar == pp.numOfSecondsSoFar);
	}
	
	/**
	 * copy the progress packet
	 * @param pp the object to be copied
	 */
	public void copyFromPP(ProgressPacket pp){
		this.msgType = pp.msgType;
		this.convertRate = pp.convertRate;
		this.convertedFrame = pp.convertedFrame;
		this.numOfSecondsSoFar = pp.numOfSecondsSoFar;
	}
	
	/**
	 * compare whether two Progress packets are the same
	 * @param pp1 the first packet
	 * @param pp2 the second packet
	 * @return true when the two packets have the same content
	 */
	public boolean compareTwoPP(ProgressPacket pp1,ProgressPacket pp2){
		// This is the same test as compare, but on two arguments; this object's own fields are not
		// used.
		return (pp1.msgType==pp2.msgType) && (pp1.convertedFrame==pp2.convertedFrame) &&
		(pp1.convertRate==pp2.convertRate) && (pp1.numOfSecondsSoFar == pp2.numOfSecondsSoFar);
	}
	
	/**
	 * copy one Progress packet into another
	 * @param srcPP the packet to copy from
	 * @param destPP the packet to copy into
	 */
	public void copyPP(ProgressPacket srcPP, ProgressPacket destPP){
		// All four fields are copied from srcPP into destPP.
		destPP.msgType = srcPP.msgType;
		destPP.convertRate = srcPP.convertRate;
		destPP.convertedFrame = srcPP.convertedFrame;
		destPP.numOfSecondsSoFar = srcPP.numOfSecondsSoFar;
	}

}
