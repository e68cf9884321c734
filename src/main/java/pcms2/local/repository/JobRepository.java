package pcms2.local.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import pcms2.framework.Anchor;
import pcms2.framework.BaseComponent;
import pcms2.framework.BoundObject;
import pcms2.framework.IThread;
import pcms2.framework.ObjectStateListener;
import pcms2.framework.config.ConfigurationException;
import pcms2.framework.util.collections.Queue;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.repository.JobManagementService;
import pcms2.services.repository.JobProcessingService;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;

/**
 * The job repository. Each job has an id, the run id it was created for, a priority, boolean
 * flags and serializable properties. Every job is kept as one serialized file in the configured
 * directory, rewritten on each change, so jobs survive a restart.
 * <p>
 * Clients see a job only through requests: a request names flags that must be set (mode 1), clear
 * (mode 2) or are only delivered (mode 3), and the properties delivered; a job matches when every
 * flag test holds and then accept() takes a view of the requested items. All state is guarded by
 * one lock; listeners are told asynchronously from a thread of their own.
 **/
public class JobRepository
  extends BaseComponent
  implements JobControlService, JobProcessingService, JobQueryService, JobManagementService{
	
	//--- Configuration
	
	private static final String DIRECTORY_ATTRIBUTE = "directory";
	private static final String ID_PREFIX_ATTRIBUTE = "id-prefix";
	private static final String RETRY_AFTER_ATTRIBUTE = "retry-after";
	
	private static final String DEFAULT_ID_PREFIX = "job";
	private static final String TEMP_SUFFIX = ".temp";
	
	private File directory;
	private String idPrefix;
	
	/**
	 * How long a delivered job stays locked for its work type without done(); 0 means until done
	 * or close.
	 **/
	private long retryAfter;
	
	
	//--- State, guarded by lock
	
	private final Object lock = new Object();
	
	/**
	 * Job id to Job, in creation order.
	 **/
	private Map jobs;
	private long sequence;
	
	/**
	 * Order of delivery among jobs of equal priority.
	 **/
	private long ticket;
	
	private List processingConnections;
	private List queryConnections;
	private List listeners;
	
	/**
	 * Work type to a map of job id to Lease.
	 **/
	private Map leases;
	
	private Queue events;
	private IThread eventThread;
	
	
	//--- Lifecycle methods
	
	protected void activate()
	  throws IOException, ConfigurationException{
		directory = config.getFile(DIRECTORY_ATTRIBUTE);
		idPrefix = config.getString(ID_PREFIX_ATTRIBUTE, DEFAULT_ID_PREFIX);
		retryAfter = config.getDuration(RETRY_AFTER_ATTRIBUTE, 0);
		
		synchronized(lock){
			jobs = new LinkedHashMap();
			processingConnections = new ArrayList();
			queryConnections = new ArrayList();
			listeners = new ArrayList();
			leases = new HashMap();
			events = new Queue();
			load();
		}
		
		eventThread = startThread(new EventDispatcher(), "Job Events");
		
		registerService(null, JobControlService.class, this);
		registerService(null, JobProcessingService.class, this);
		registerService(null, JobQueryService.class, this);
		registerService(null, JobManagementService.class, this);
	}
	
	
	protected void passivate(){
		List connections = new ArrayList();
		synchronized(lock){
			if(jobs == null)
				return;
			connections.addAll(processingConnections);
			connections.addAll(queryConnections);
			listeners.clear();
		}
		for(Iterator i = connections.iterator(); i.hasNext();)
			((Closeable)i.next()).close();
		if(eventThread != null) {
			eventThread.interrupt();
			eventThread.joinForce();
		}
	}
	
	
	//--- JobControlService
	
	public String createJob(String runId, int priority)
	  throws RemoteException{
		synchronized(lock){
			long seq = sequence + 1;
			Job job = new Job(String.format("%s.%06d", idPrefix, Long.valueOf(seq)), runId, priority, seq);
			if(!save(job))
				throw new RemoteException(message("cannot.save.job", job.id));
			sequence = seq;
			jobs.put(job.id, job);
			update(job, null, null);
			log.debug(message("job.created", job.id, runId));
			return job.id;
		}
	}
	
	
	public JobImage getImage(String jobId, String[] flags, String[] properties)
	  throws RemoteException{
		synchronized(lock){
			Job job = (Job)jobs.get(jobId);
			if(job == null)
				throw new RemoteException(message("no.such.job", jobId));
			return new Image(job, flags, properties);
		}
	}
	
	
	public boolean applyImage(JobImage image)
	  throws RemoteException{
		synchronized(lock){
			return write(image);
		}
	}
	
	
	//--- JobProcessingService
	
	public JobProcessingService.Connection connect(String workType, JobRequest request, Anchor anchor)
	  throws RemoteException{
		ProcessingConnection connection = new ProcessingConnection(workType, request, anchor);
		bind(anchor, connection);
		synchronized(lock){
			for(Iterator i = jobs.values().iterator(); i.hasNext();) {
				Job job = (Job)i.next();
				connection.update(job, match(job, request), true);
			}
			if(!connection.closed)
				processingConnections.add(connection);
		}
		return connection;
	}
	
	
	//--- JobQueryService
	
	public JobQueryService.Connection connect(JobRequest request, Anchor anchor)
	  throws RemoteException{
		QueryConnection connection = new QueryConnection(request, anchor);
		bind(anchor, connection);
		synchronized(lock){
			if(connection.closed)
				return connection;
			for(Iterator i = jobs.values().iterator(); i.hasNext();) {
				Job job = (Job)i.next();
				connection.update(job, match(job, request), true);
			}
			queryConnections.add(connection);
		}
		return connection;
	}
	
	
	//--- JobManagementService
	
	public void addJobListener(JobManagementService.Listener listener, JobRequest request)
	  throws RemoteException{
		ListenerEntry entry = new ListenerEntry(listener, request);
		// A listener that is a bound object (a component) is dropped when it stops.
		if(listener instanceof BoundObject)
			bind(listener, entry);
		synchronized(lock){
			// The jobs already matching are told first, in creation order.
			for(Iterator i = jobs.values().iterator(); i.hasNext();) {
				Job job = (Job)i.next();
				entry.update(job, match(job, request), true);
			}
			listeners.add(entry);
		}
	}
	
	
	//--- Matching and change propagation (callers hold lock)
	
	/**
	 * Returns a view of the requested items if the job matches the request, else null.
	 **/
	private Snapshot match(Job job, JobRequest request){
		JobRequest.FlagRequest[] flags = request.flags;
		if(flags != null) {
			for(int i = 0; i < flags.length; i++) {
				boolean value = job.flags.contains(flags[i].name);
				if(flags[i].mode == 1 && !value || flags[i].mode == 2 && value)
					return null;
			}
		}
		Snapshot view = new Snapshot(job, flagNames(request), request.properties);
		try{
			if(!request.accept(view))
				return null;
		}catch(RuntimeException e) {
			log.warning(message("request.accept.thrown.exception", job.id), e);
			return null;
		}
		return view;
	}
	
	
	/**
	 * Tells every connection and listener about a new or changed job. Null sets mean a new job.
	 **/
	private void update(Job job, Set changedFlags, Set changedProperties){
		boolean created = changedFlags == null;
		List holders = new ArrayList(processingConnections);
		holders.addAll(queryConnections);
		holders.addAll(listeners);
		for(Iterator i = holders.iterator(); i.hasNext();) {
			Holder holder = (Holder)i.next();
			if(created || holder.names(changedFlags, changedProperties))
				holder.update(job, match(job, holder.request), !created);
		}
		lock.notifyAll();
	}
	
	
	/**
	 * Writes the flags and properties an image changed. Returns false, storing nothing, for an
	 * image of another kind, an unknown job, a property that cannot be serialized or a failed save.
	 **/
	private boolean write(JobImage jobImage){
		if(!(jobImage instanceof Image)) {
			log.error(message("foreign.image", jobImage));
			return false;
		}
		Image image = (Image)jobImage;
		Job old = (Job)jobs.get(image.id);
		if(old == null) {
			log.error(message("no.such.job", image.id));
			return false;
		}
		Job job = new Job(old);
		Set changedFlags = new HashSet();
		Set changedProperties = new HashSet();
		for(Iterator i = image.dirtyFlags.iterator(); i.hasNext();) {
			String name = (String)i.next();
			boolean value = image.getFlag(name);
			if(value != old.flags.contains(name)) {
				changedFlags.add(name);
				if(value)
					job.flags.add(name);
				else
					job.flags.remove(name);
			}
		}
		for(Iterator i = image.dirtyProperties.iterator(); i.hasNext();) {
			String name = (String)i.next();
			Object value = image.getProperty(name);
			if(value == null) {
				if(job.properties.remove(name) != null)
					changedProperties.add(name);
				continue;
			}
			byte[] bytes;
			try{
				bytes = serialize(value);
			}catch(IOException e) {
				log.error(message("cannot.serialize.property", name, image.id), e);
				return false;
			}
			if(!Arrays.equals(bytes, (byte[])old.properties.get(name))) {
				job.properties.put(name, bytes);
				changedProperties.add(name);
			}
		}
		if(changedFlags.isEmpty() && changedProperties.isEmpty())
			return true;
		if(!save(job))
			return false;
		jobs.put(job.id, job);
		update(job, changedFlags, changedProperties);
		return true;
	}
	
	
	private static Set flagNames(JobRequest request){
		Set names = new HashSet();
		if(request.flags != null)
			for(int i = 0; i < request.flags.length; i++)
				names.add(request.flags[i].name);
		return names;
	}
	
	
	//--- Persistence
	
	private void load()
	  throws IOException{
		if(!directory.isDirectory() && !directory.mkdirs())
			throw new IOException(message("cannot.create.directory", directory));
		File[] files = directory.listFiles();
		if(files == null)
			throw new IOException(message("cannot.list.directory", directory));
		List loaded = new ArrayList();
		for(int i = 0; i < files.length; i++) {
			File file = files[i];
			if(file.getName().endsWith(TEMP_SUFFIX)) {
				// left over from an interrupted save; the previous file is intact
				file.delete();
				continue;
			}
			try{
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
				try{
					loaded.add((Job)ois.readObject());
				}finally {
					ois.close();
				}
			}catch(IOException | ClassNotFoundException | ClassCastException e) {
				log.error(message("cannot.load.job", file, e.getMessage()), e);
			}
		}
		Collections.sort(loaded, new Comparator(){
			public int compare(Object a, Object b){
				return Long.compare(((Job)a).sequence, ((Job)b).sequence);
			}
		});
		for(Iterator i = loaded.iterator(); i.hasNext();) {
			Job job = (Job)i.next();
			jobs.put(job.id, job);
			sequence = Math.max(sequence, job.sequence);
		}
		log.info(message("jobs.loaded", Integer.valueOf(jobs.size()), directory));
	}
	
	
	/**
	 * Written to a temporary file and then renamed over the job's file.
	 **/
	private boolean save(Job job){
		File temp = new File(directory, job.id + TEMP_SUFFIX);
		try{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(temp));
			try{
				oos.writeObject(job);
			}finally {
				oos.close();
			}
			Files.move(temp.toPath(), new File(directory, job.id).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		}catch(IOException e) {
			log.error(message("cannot.save.job", job.id), e);
			temp.delete();
			return false;
		}
	}
	
	
	static byte[] serialize(Object value)
	  throws IOException{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(value);
		oos.close();
		return bytes.toByteArray();
	}
	
	
	static Object deserialize(byte[] bytes){
		try{
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return ois.readObject();
		}catch(IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}
	
	
	/**
	 * Closes the connection or drops the listener when the bound object stops.
	 **/
	private void bind(Object object, ObjectStateListener listener){
		if(object != null)
			context.addObjectStateListener(object, listener);
	}
	
	
	//--- Helper classes
	
	/**
	 * The stored form of a job: flags are the names of the set flags, properties map names to
	 * serialized values.
	 **/
	private static final class Job
	  implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		final String id;
		final String name;
		final int priority;
		final long sequence;
		final HashSet flags;
		final HashMap properties;
		
		Job(String id, String name, int priority, long sequence){
			this.id = id;
			this.name = name;
			this.priority = priority;
			this.sequence = sequence;
			flags = new HashSet();
			properties = new HashMap();
		}
		
		
		Job(Job src){
			id = src.id;
			name = src.name;
			priority = src.priority;
			sequence = src.sequence;
			flags = new HashSet(src.flags);
			properties = new HashMap(src.properties);
		}
		
		
	}
	
	
	/**
	 * A private copy of the named flags and properties of a job. Other names read as false and
	 * null.
	 **/
	private static class Snapshot
	  implements JobSnapshot{
		
		private static final long serialVersionUID = 1L;
		
		final String id;
		final HashMap flags = new HashMap();
		final HashMap properties = new HashMap();
		
		Snapshot(Job job, Set flagNames, String[] propertyNames){
			id = job.id;
			for(Iterator i = flagNames.iterator(); i.hasNext();) {
				String name = (String)i.next();
				flags.put(name, Boolean.valueOf(job.flags.contains(name)));
			}
			if(propertyNames != null)
				for(int i = 0; i < propertyNames.length; i++) {
					byte[] bytes = (byte[])job.properties.get(propertyNames[i]);
					properties.put(propertyNames[i], bytes == null ? null : deserialize(bytes));
				}
		}
		
		
		public String getId(){
			return id;
		}
		
		
		public boolean getFlag(String name){
			Boolean value = (Boolean)flags.get(name);
			return value != null && value.booleanValue();
		}
		
		
		public Object getProperty(String name){
			return properties.get(name);
		}
		
		
		public String toString(){
			return id + " " + flags;
		}
		
		
	}
	
	
	/**
	 * A snapshot that remembers which names were set through it.
	 **/
	private static final class Image
	  extends Snapshot
	  implements JobImage{
		
		private static final long serialVersionUID = 1L;
		
		final HashSet dirtyFlags = new HashSet();
		final HashSet dirtyProperties = new HashSet();
		
		Image(Job job, String[] flagNames, String[] propertyNames){
			super(job, flagNames == null ? Collections.EMPTY_SET : new HashSet(Arrays.asList(flagNames)), propertyNames);
		}
		
		
		public void setFlag(String name, boolean value){
			flags.put(name, Boolean.valueOf(value));
			dirtyFlags.add(name);
		}
		
		
		public void setProperty(String name, Object value){
			properties.put(name, value);
			dirtyProperties.add(name);
		}
		
		
	}
	
	
	private interface Closeable {
		
		void close();
		
	}
	
	
	/**
	 * Something that holds a request and follows the jobs that match it.
	 **/
	private abstract class Holder {
		
		final JobRequest request;
		final Set flagNames;
		final Set propertyNames;
		
		Holder(JobRequest request){
			this.request = request;
			flagNames = flagNames(request);
			propertyNames = new HashSet();
			if(request.properties != null)
				propertyNames.addAll(Arrays.asList(request.properties));
		}
		
		
		/**
		 * Tells whether the request names any of the changed items.
		 **/
		boolean names(Set changedFlags, Set changedProperties){
			return !Collections.disjoint(flagNames, changedFlags) || !Collections.disjoint(propertyNames, changedProperties);
		}
		
		
		/**
		 * view is null if the job does not match; changed is false for a job this holder has not
		 * seen before.
		 **/
		abstract void update(Job job, Snapshot view, boolean changed);
		
		
	}
	
	
	/**
	 * The lock of a delivered job for a work type.
	 **/
	private static final class Lease {
		
		final ProcessingConnection holder;
		final long expiry;
		
		Lease(ProcessingConnection holder, long expiry){
			this.holder = holder;
			this.expiry = expiry;
		}
		
		
	}
	
	
	private final class ProcessingConnection
	  extends Holder
	  implements JobProcessingService.Connection, ObjectStateListener, Closeable{
		
		private final String workType;
		private final Anchor anchor;
		
		/**
		 * Matching job id to its Long ticket; the lowest ticket of the highest priority goes
		 * first.
		 **/
		private final Map queue = new HashMap();
		private boolean closed;
		
		ProcessingConnection(String workType, JobRequest request, Anchor anchor){
			super(request);
			this.workType = workType;
			this.anchor = anchor;
		}
		
		
		void update(Job job, Snapshot view, boolean changed){
			if(view == null)
				queue.remove(job.id);
			else if(!queue.containsKey(job.id))
				queue.put(job.id, Long.valueOf(++ticket));
		}
		
		
		private Map leases(){
			Map map = (Map)leases.get(workType);
			if(map == null)
				leases.put(workType, map = new HashMap());
			return map;
		}
		
		
		public JobImage get()
		  throws RemoteException, InterruptedException{
			synchronized(lock){
				while(true) {
					if(closed)
						throw new RemoteException(message("connection.closed"));
					long now = System.currentTimeMillis();
					long wakeUp = Long.MAX_VALUE;
					Map leases = leases();
					Job best = null;
					long bestTicket = 0;
					for(Iterator i = queue.entrySet().iterator(); i.hasNext();) {
						Map.Entry e = (Map.Entry)i.next();
						Lease lease = (Lease)leases.get(e.getKey());
						if(lease != null && lease.expiry > now) {
							wakeUp = Math.min(wakeUp, lease.expiry);
							continue;
						}
						Job job = (Job)jobs.get(e.getKey());
						long t = ((Long)e.getValue()).longValue();
						if(best == null || job.priority > best.priority || job.priority == best.priority && t < bestTicket) {
							best = job;
							bestTicket = t;
						}
					}
					if(best != null) {
						leases.put(best.id, new Lease(this, retryAfter > 0 ? now + retryAfter : Long.MAX_VALUE));
						return new Image(best, (String[])flagNames.toArray(new String[flagNames.size()]), request.properties);
					}
					lock.wait(wakeUp == Long.MAX_VALUE ? 0 : wakeUp - now);
				}
			}
		}
		
		
		public void done(JobImage image)
		  throws RemoteException{
			synchronized(lock){
				if(closed)
					throw new RemoteException(message("connection.closed"));
				if(!write(image))
					throw new RemoteException(message("cannot.apply.image", image.getId()));
				Map leases = leases();
				Lease lease = (Lease)leases.get(image.getId());
				if(lease != null && lease.holder == this)
					leases.remove(image.getId());
				// A job that still matches goes to the end of the queue.
				if(queue.containsKey(image.getId()))
					queue.put(image.getId(), Long.valueOf(++ticket));
				lock.notifyAll();
			}
		}
		
		
		public void close(){
			synchronized(lock){
				if(closed)
					return;
				closed = true;
				processingConnections.remove(this);
				for(Iterator i = leases().values().iterator(); i.hasNext();)
					if(((Lease)i.next()).holder == this)
						i.remove();
				lock.notifyAll();
			}
			if(anchor != null)
				context.removeObjectStateListener(anchor, this);
		}
		
		
		public void objectStopped(BoundObject object){
			close();
		}
		
		
	}
	
	
	private final class QueryConnection
	  extends Holder
	  implements JobQueryService.Connection, ObjectStateListener, Closeable{
		
		private final Anchor anchor;
		
		/**
		 * Job sequence to the snapshot of each matching job.
		 **/
		private final TreeMap matching = new TreeMap();
		private boolean closed;
		
		QueryConnection(JobRequest request, Anchor anchor){
			super(request);
			this.anchor = anchor;
		}
		
		
		void update(Job job, Snapshot view, boolean changed){
			if(view == null)
				matching.remove(Long.valueOf(job.sequence));
			else
				matching.put(Long.valueOf(job.sequence), view);
		}
		
		
		public JobSnapshot[] select()
		  throws RemoteException{
			synchronized(lock){
				if(closed)
					throw new RemoteException(message("connection.closed"));
				return (JobSnapshot[])matching.values().toArray(new JobSnapshot[matching.size()]);
			}
		}
		
		
		public void close(){
			synchronized(lock){
				if(closed)
					return;
				closed = true;
				queryConnections.remove(this);
				matching.clear();
			}
			if(anchor != null)
				context.removeObjectStateListener(anchor, this);
		}
		
		
		public void objectStopped(BoundObject object){
			close();
		}
		
		
	}
	
	
	private final class ListenerEntry
	  extends Holder
	  implements ObjectStateListener{
		
		final JobManagementService.Listener listener;
		
		/**
		 * Ids of the jobs the listener was told match.
		 **/
		private final Set matching = new HashSet();
		
		ListenerEntry(JobManagementService.Listener listener, JobRequest request){
			super(request);
			this.listener = listener;
		}
		
		
		void update(Job job, Snapshot view, boolean changed){
			if(view != null) {
				if(matching.add(job.id))
					events.push(new Event(this, Event.ADDED, view));
				else if(changed)
					events.push(new Event(this, Event.CHANGED, view));
			}else if(matching.remove(job.id))
				events.push(new Event(this, Event.REMOVED, new Snapshot(job, flagNames, request.properties)));
		}
		
		
		/**
		 * Drops the listener; events already queued for it are skipped.
		 **/
		void drop(){
			synchronized(lock){
				listeners.remove(this);
			}
		}
		
		
		boolean dropped(){
			synchronized(lock){
				return !listeners.contains(this);
			}
		}
		
		
		public void objectStopped(BoundObject object){
			drop();
		}
		
		
	}
	
	
	private static final class Event {
		
		static final int ADDED = 1;
		static final int CHANGED = 2;
		static final int REMOVED = 3;
		
		final ListenerEntry entry;
		final int kind;
		final JobSnapshot snapshot;
		
		Event(ListenerEntry entry, int kind, JobSnapshot snapshot){
			this.entry = entry;
			this.kind = kind;
			this.snapshot = snapshot;
		}
		
		
	}
	
	
	/**
	 * Tells the listeners, in the order the changes were made.
	 **/
	private final class EventDispatcher
	  implements Runnable{
		
		public void run(){
			try{
				while(true) {
					Event event = (Event)events.pop();
					if(event.entry.dropped())
						continue;
					try{
						if(event.kind == Event.ADDED)
							event.entry.listener.jobAdded(event.snapshot);
						else if(event.kind == Event.CHANGED)
							event.entry.listener.jobChanged(event.snapshot);
						else
							event.entry.listener.jobRemoved(event.snapshot);
					}catch(Exception e) {
						// A listener that fails is dropped.
						log.warning(message("listener.thrown.exception", event.snapshot.getId()), e);
						event.entry.drop();
					}
				}
			}catch(InterruptedException e) {
				/* passivated */
			}
		}
		
		
	}
	
	
}
