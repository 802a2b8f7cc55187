/*
 * Keeps an ordered in-memory list of metadata blocks and mirrors it through a RandomAccessFile
 * into a fixed file area. The area runs from offset 20, after the magic and version int, to 1028.
 * A reserved block stays last and shrinks by each added block's full size, so the blocks keep
 * filling the same space. Block positions are recomputed from list order on each write, and list
 * changes lock on the list.
 */
package velox.bookmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** Binary files metadata container: a version number followed by a list of metadata blocks. */
public class MetadataFile {

	public static final byte[] HEADER_MAGIC = new byte[] {20,108,124,67, 3, 8,83,-10,111,45,-63,-60,83,20,116, 6};
	
	public static int getReservedSize() {
		return 1016;
	}

	public int version;
	private List<MetadataBlock> blocks;
	private File file;
	private RandomAccessFile randomAccess;
	private ReservedBlock reservedBlock;
	/**
	 * 1008 is the first reserved block's size with its header, so 20 + 1008 = 1028 is the end no
	 * write may pass.
	 */
	private static final int MAX_METADATA_END = 1008 + MetadataFile.HEADER_MAGIC.length + 4;
	
	public MetadataFile(){
		blocks = new ArrayList<MetadataBlock>();
		version = -1;
	}

	/**
	 * Shares the file handle and block objects with the source, so closing either one closes the
	 * handle for both.
	 */
	public void copyFrom(MetadataFile metadataFile) {
		version = metadataFile.version;
		file = metadataFile.file;
		randomAccess = metadataFile.randomAccess;
		reservedBlock = metadataFile.reservedBlock;
		synchronized (metadataFile.blocks) {
			for (MetadataBlock block : metadataFile.blocks) {
				blocks.add(block);
			}
		}
	}

	public boolean isVersionKnown() {
		return version > 0 && version <= 1; 
	}
	
	public void open(File file) {
		try {
			this.file = file;
			randomAccess = new RandomAccessFile(file, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public List<MetadataBlock> getBlocks(){
		return new ArrayList<MetadataBlock>(blocks);
	}

	public void addBlock(MetadataBlock block, boolean noDiskUpdate) {
		synchronized (blocks) {
			if (block instanceof ReservedBlock) {
				blocks.add(block);
				reservedBlock = (ReservedBlock) block;
			} else {
				// Inserting just before the reserved block keeps it last; e.g. reserved 1000 plus
				// a 16-byte block leaves reserved 984. With noDiskUpdate, as when reading, the
				// space checks are skipped, and blocks arriving before any reserved block are
				// appended.
				if (!noDiskUpdate && reservedBlock == null)
					throw new IllegalStateException("Can't add any metadata before reserved metadata block is added");
				if (!noDiskUpdate && reservedBlock.getLength() < block.getSize())
					throw new IllegalArgumentException("Adding metadata entry: not enought space! (" + reservedBlock.getLength() + " / " + block.getSize() + " available)");
				if (reservedBlock != null)
					reservedBlock.resize(reservedBlock.getLength() - block.getSize());
				blocks.add(reservedBlock == null ? blocks.size() : blocks.size() - 1, block);
				// Every later block moves, so all blocks are rewritten, not only the new one.
				if (!noDiskUpdate)
					rewriteAllBlocks();
			}
		}
	}
	
	public void addAndWriteBlock(MetadataBlock block, boolean noDiskUpdate) {
		addBlock(block, noDiskUpdate);
		writeBlock(block);
	}
	
	private void rewriteAllBlocks(){
		synchronized (blocks) {
			for (MetadataBlock block : blocks) {
				writeBlock(block);
			}
		}
 	}
	
	public void writeBlock(MetadataBlock block) {
		if (randomAccess == null)
			throw new IllegalStateException("Can't write metadata with no file specified");
		if (!isVersionKnown())
			throw new IllegalStateException("Can't write metadata while metadata version is unknown");
		
		// The target's offset is the sum of the sizes of the blocks before it, found by identity.
		// A block not in the list is not written, nor is one that would end past MAX_METADATA_END.
		int offset = HEADER_MAGIC.length + 4;
		
		synchronized (blocks) {
			for (int i = 0; i < blocks.size(); ++i) {
				if (blocks.get(i) == block) {
					try {
						byte[] bytes = block.toBytes();
						//Write only if the block fits into the metadata area
						if (offset + bytes.length <= MAX_METADATA_END) {
							randomAccess.seek(offset);
							randomAccess.write(bytes);
						}
					} catch 	(IOException e) {
						e.printStackTrace();
					}
				}
				offset += blocks.get(i).getSize();
			}
		}
	}
	
	public void reserveMetadata(){
		// Must run once, after open and setting the version, before any other block is added.
		addAndWriteBlock(new ReservedBlock(1000), false);
	}
	
	public void updateLastUpdate(Long timestamp) {
		LastUpdateBlock updBlock = getOrCreateLastUpdate();
		updBlock.setLastUpdate(timestamp);
		writeBlock(updBlock);
	}

	public LastUpdateBlock getOrCreateLastUpdate() {
		synchronized (blocks) {
			for (MetadataBlock block : blocks) {
				if (block instanceof LastUpdateBlock) {
					return (LastUpdateBlock) block;
				}
			}
			LastUpdateBlock block = new LastUpdateBlock();
			addBlock(block, false);
			return block;
		}
	}
	
	/**
	 * An existing VersionBlock is left unchanged, so a different version string is ignored.
	 */
	public void setVersion(String version) {
		synchronized (blocks) {
			for (MetadataBlock block : blocks) {
				if (block.getClass() == VersionBlock.class) {
					return;
				}
			}
			addBlock(new VersionBlock(version), false);
		}
	}

	public void close() {
		if (randomAccess != null) {
			try {
				randomAccess.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


}
