package org.quatavex.marimite;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

class RingBuffer implements Collection<Long>{
	private final long[] buffer;
	private final Section section;
	private int size = 0;
	private AtomicInteger index =  new AtomicInteger(0);
	private final int capacity;

	RingBuffer(int capacity, Section section){
		buffer  = new long[capacity];
		this.capacity  = capacity;
		this.section = section;
	}

        public void put(Long l){
                int i = index.get();
                if(i >= capacity){
                	// buffer is full: the thread that resets the index hands the buffer over and restarts at slot 0.
                	// the copy is taken before the reset, while no other thread may write to the buffer.
                        final LapInserter inserter = new LapInserter(buffer, size, section);
                        if(index.compareAndSet(i, 1)){
	                        MarimiteConfig.QueueLapInserter(inserter);
	                        // slot 0 is written only by the thread that reset the index.
	                        buffer[0] = l;
	                		return;
                        }
                    // failed to reset index, means other thread succeeded.
                    i = index.get();
                    if(i >= capacity){
                    	// so check number, and if smaller, go on.
            			return;
            		}
            	}
                    // claim slot i by advancing the index.
                    if(index.compareAndSet(i, i+1)){
	                buffer[i] = l;
	                    synchronized(this){
	                        if(size < i+1){
	                            size = i+1;
	                        }
	                    }
	                }else{
	                	// failed to advance index.
	                	final int currentIndex = index.get();
                		if(currentIndex >= capacity){
                    			// now saving, or saved, but not notice yet. so ignore it.
                    			return;
	                	}
	                    	// advanced by other thread, so try the next slot once; on failure the sample is dropped.
                    		if(index.compareAndSet(currentIndex, currentIndex+1)){
                	                buffer[currentIndex] = l;
	                    			synchronized(this){
	                    			    if(size < currentIndex+1){
                            				    size = currentIndex+1;
                        			    }
	                    			}
                       		}
	                }
	}
	
	public int size(){
		return size;
	}

	public boolean isEmpty(){
		return size == 0;
	}

	public boolean contains(Object o){
		throw new UnsupportedOperationException();
	}
	
	public Iterator<Long> iterator(){
		return new Iterator<Long>(){
			private int i = 0;

			public boolean hasNext(){
				return i < size;
			}

			public Long next(){
				i++;
				return buffer[i-1];
			}

			public void remove(){
				throw new UnsupportedOperationException();
			}
		};
	}

	public Object[] toArray(){
		throw new UnsupportedOperationException();
	}
	
	public <T> T[] toArray(T[] o){
		throw new UnsupportedOperationException();
	}
	
	public Long[] getArray(){
            Long[] r = new Long[size];
            for(int i=0;i<size;i++){
                r[i] = buffer[i];
            }
            return r;
        }

	public boolean add(Long l){
		throw new UnsupportedOperationException();
	}
	
	public boolean remove(Object o){
		throw new UnsupportedOperationException();
	}
	
	public boolean containsAll(Collection<?> o){
		throw new UnsupportedOperationException();
	}
	
	public boolean addAll(Collection<? extends Long> l){
		throw new UnsupportedOperationException();
	}
	
	public boolean removeAll(Collection<?> o){
		throw new UnsupportedOperationException();
	}
	
	public boolean retainAll(Collection<?> o){
		throw new UnsupportedOperationException();
	}
	
	public void clear(){
		throw new UnsupportedOperationException();
	}
        
        public Section getSection(){
            return this.section;
        }
}
