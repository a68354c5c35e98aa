/**
 * Animation data read from a pack stream in five sections, each headed by a little-endian 16-bit
 * count.
 */
public final class AnimPack {
   
   
   public int id=-1;
   public short frameCount, imageCount, seqCount, cellCount, indexCount;
   public byte frameData[]=null, imageData[]=null, cellData[]=null;
   public short seqOffsets[]=null, indexOffsets[]=null;
   
   
   public final void release()
   {
        
        id=-1;
        frameCount=-1;
        frameData = null;
        imageCount=-1;
        imageData = null;
        seqCount=-1;
        seqOffsets = null;
        cellCount=-1;
        cellData = null;
        indexCount=-1;
        indexOffsets = null;
        // Leaves the pack empty with every count at -1. System.gc only requests a collection.
        System.gc();
    }   
   
   
   /**
    * Returns false on a short read or any exception. The id is set only after every section has
    * been read.
    */
   public final boolean load (String path,int id)
   {
      int i=0;
      if (path!="/BASIC_ANIM.pak") Battle.openPak(path, id);
      try
        {
            frameCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            frameData= new byte[6*(frameCount & 0xFFFF)];
            if (Battle.readFully(frameData, 0, (frameCount & 0xFFFF) *6)!=(frameCount & 0xFFFF) *6) return false;
            imageCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            imageData = new byte[4*(imageCount & 0xFFFF)];
            if (Battle.readFully(imageData, 0, (imageCount & 0xFFFF) *4)!=(imageCount & 0xFFFF) *4) return false;
            seqCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            seqOffsets= new short[1+ (seqCount & 0xFFFF)];
            seqOffsets[0]=0;
            // Offsets are running sums of one-byte lengths: lengths 3 and 2 give 0, 3, 5, so
            // sprite k spans seqOffsets[k] to seqOffsets[k+1].
            for (i=1; i<(seqCount & 0xFFFF)+1; i++) seqOffsets[i]=(short)((seqOffsets[i-1] & 0xFFFF) + (Battle.resourceStream.read() & 0xFF));
            cellCount = (short)(Battle.resourceStream.read() | (Battle.resourceStream.read() << 8));
            cellData = new byte[5*(cellCount & 0xFFFF)];
            if (Battle.readFully(cellData, 0, (cellCount & 0xFFFF)*5)!=(cellCount & 0xFFFF)*5) return false;
            indexCount = (short)((Battle.resourceStream.read() & 0xFF) | ((Battle.resourceStream.read() & 0xFF) << 8));
            indexOffsets= new short[1+ (indexCount & 0xFFFF)];
            indexOffsets[0]=0;
            // The same running sums give each animation's frame range in cellData.
            for (i=1; i<(indexCount & 0xFFFF)+1; i++) indexOffsets[i]=(short)((indexOffsets[i-1] & 0xFFFF) + (Battle.resourceStream.read() & 0xFF));
            if (path!="/BASIC_ANIM.pak" ) Battle.closePak();
            
            this.id=id;
            return true;
        }
        catch (Exception ex){}
        return false;
   }
   
}
