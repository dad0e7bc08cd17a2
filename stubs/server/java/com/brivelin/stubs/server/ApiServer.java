/*
 * Stand-in for the app's API server, which can't be had here: the API that BriveLinRestClient,
 * SyncHttpClient and SyncStorageService call, written from those calls. State is kept in memory;
 * it listens on 127.0.0.1 only.
 */
package com.brivelin.stubs.server;

import com.brivelin.model.Comment;
import com.brivelin.model.Device;
import com.brivelin.model.Item;
import com.brivelin.model.Label;
import com.brivelin.model.Like;
import com.brivelin.model.MetaTags;
import com.brivelin.model.Revision;
import com.brivelin.model.Service;
import com.brivelin.model.Skeleton;
import com.brivelin.model.Source;
import com.brivelin.model.SourceRef;
import com.brivelin.model.Storage;
import com.brivelin.model.Upload;
import com.brivelin.model.User;
import com.brivelin.network.http.StatusResponseHandler;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Every answer is the Status envelope {version, status, msg, data}, with the HTTP code equal to
 * the status; the status codes are those of StatusResponseHandler (200, 460..464), plus 400 bad
 * request, 401 not signed in, 404 not found and 500. Paths are relative to getBaseUrl(); {user}
 * must be the user of the "Authorization: Bearer" token. Parameters come as a query string or a
 * form body.
 *
 * POST   auth                         email, password, clientId, deviceName -> Skeleton; 460
 * POST   auth/service                 serviceName, serviceUserId, clientId, deviceName -> Skeleton; 461
 * POST   users                        email, password, firstName, lastName, clientId, deviceName -> Skeleton; 462
 * POST   password/reset               email -> {email}, mails a new password; 461
 * GET    users/{user}                 -> Skeleton with the request's token
 * POST   users/{user}/services        serviceName, serviceUserId, vanityName, fullName, applicationId -> User; 463
 * DELETE users/{user}/services/{id}   -> User
 * POST   users/{user}/sources/refresh -> [Source]
 * POST   users/{user}/labels          label -> Label; 464
 * DELETE users/{user}/labels/{id}     -> Label, taken off its items
 * POST   users/{user}/images          JSON {"uploads": [Upload]}, may be gzipped -> [Upload]
 * GET    users/{user}/images          minRevision, maxRevision (default the head) -> Revision
 * DELETE users/{user}/images/{id}     -> Item, marked deleted
 * POST   users/{user}/images/{id}/raw multipart part "data" -> Item
 * GET    users/{user}/images/{id}/raw, .../raw/thumb, .../raw/medium -> the stored bytes
 * POST   users/{user}/images/{id}/labels labels (ids, comma separated) -> Item
 * GET    users/{user}/images/{id}/metatags -> MetaTags (camera make and model from the EXIF)
 * POST   users/{user}/share           type ("email"), items (ids, comma separated), to -> {to, links}
 * GET    shares/{share}/{id}          the shared item's bytes, without a token
 *
 * A sign-in's device (clientId) becomes a Device of the user, and the source of the photos sent
 * with that sign-in's token; device and source share the id. Each linked service is a source too.
 * Every change to an item gives it the user's next revision (storage.headRevision).
 */
public class ApiServer implements HttpHandler {

	/**
	 * When set, each mail is also appended to the file it names.
	 */
	public static final String MAIL_FILE_PROPERTY = "stub.mail.file";

	private static final String VERSION = "1";
	private static final long TOTAL_SPACE = 5L * 1024 * 1024 * 1024;
	private static final int PAGE_SIZE = 200;

	/**
	 * A mail the server would send.
	 */
	public static class Mail {
		public final String to;
		public final String subject;
		public final String body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}

		@Override
		public String toString() {
			return "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n\n";
		}
	}

	/**
	 * A user and all it owns; items keyed by id, their bytes and camera tags beside them.
	 */
	private static class Account {
		final User user = new User();
		String password;
		// set by a password reset; becomes the password once used
		String newPassword;
		final Storage storage = new Storage();
		final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
		final Map<Long, byte[]> data = new HashMap<Long, byte[]>();
		final Map<Long, MetaTags> tags = new HashMap<Long, MetaTags>();
	}

	private static class ApiException extends Exception {
		final int status;

		ApiException(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	private static class Raw {
		final String type;
		final byte[] bytes;

		Raw(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final int port;
	private HttpServer server;
	private ExecutorService executor;

	private long lastId = 0;
	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	// token -> {user id, device id}
	private final Map<String, long[]> sessions = new HashMap<String, long[]>();
	// share id -> {user id, item ids...}
	private final Map<Long, long[]> shares = new HashMap<Long, long[]>();
	private final List<Mail> mails = new ArrayList<Mail>();

	/**
	 * Port 0 takes a free port.
	 */
	public ApiServer(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws IOException {
		ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		apiServer.start();
		System.out.println(apiServer.getBaseUrl());
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * The mails sent so far, oldest first.
	 */
	public synchronized List<Mail> getMails() {
		return new ArrayList<Mail>(mails);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = new HashMap<String, String>();
			form(exchange.getRequestURI().getRawQuery(), params);
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				form(new String(body, StandardCharsets.UTF_8), params);
			}
			String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");

			Object result;
			// The answer is turned into JSON before other requests may change the state again.
			synchronized (this) {
				result = route(exchange.getRequestMethod(), path, params, body, contentType,
						exchange.getRequestHeaders().getFirst("Authorization"));
				if (!(result instanceof Raw)) result = gson.toJsonTree(result);
			}
			if (result instanceof Raw) {
				send(exchange, 200, ((Raw) result).type, ((Raw) result).bytes);
			}
			else {
				reply(exchange, StatusResponseHandler.STATUS_OK, "OK", (JsonElement) result);
			}
		}
		catch (ApiException e) {
			reply(exchange, e.status, e.getMessage(), null);
		}
		catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, String.valueOf(e), null);
		}
		finally {
			exchange.close();
		}
	}

	/**
	 * Numeric path segments are matched as "#" and passed on in ids.
	 */
	private Object route(String method, String[] path, Map<String, String> params, byte[] body, String contentType,
			String authorization) throws ApiException {
		List<Long> ids = new ArrayList<Long>();
		StringBuilder key = new StringBuilder(method).append(' ');
		for (int i = 0; i < path.length; i++) {
			if (i > 0) key.append('/');
			if (path[i].matches("\\d{1,18}")) {
				ids.add(Long.parseLong(path[i]));
				key.append('#');
			}
			else {
				key.append(path[i]);
			}
		}

		switch (key.toString()) {
			case "POST auth":
				return signIn(params);
			case "POST auth/service":
				return serviceSignIn(params);
			case "POST users":
				return signUp(params);
			case "POST password/reset":
				return resetPassword(params);
			case "GET shares/#/#":
				return shared(ids.get(0), ids.get(1));
		}
		if (!key.toString().startsWith(method + " users/#")) throw new ApiException(404, "Not found");

		String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
		long[] session = sessions.get(token);
		if (session == null || session[0] != ids.get(0)) throw new ApiException(401, "Not signed in");
		Account a = accounts.get(session[0]);

		switch (key.toString()) {
			case "GET users/#":
				return skeleton(a, token);
			case "POST users/#/services":
				return addService(a, params);
			case "DELETE users/#/services/#":
				return deleteService(a, ids.get(1));
			case "POST users/#/sources/refresh":
				return sources(a);
			case "POST users/#/labels":
				return addLabel(a, params);
			case "DELETE users/#/labels/#":
				return deleteLabel(a, ids.get(1));
			case "POST users/#/images":
				return postMeta(a, session[1], body);
			case "GET users/#/images":
				return revisions(a, params);
			case "DELETE users/#/images/#":
				return deleteItem(a, ids.get(1));
			case "POST users/#/images/#/raw":
				return uploadRaw(a, ids.get(1), contentType, body);
			case "GET users/#/images/#/raw":
			case "GET users/#/images/#/raw/thumb":
			case "GET users/#/images/#/raw/medium":
				// Thumb and medium answer with the same full stored bytes as raw; no smaller copy
				// is made.
				return raw(a, ids.get(1));
			case "POST users/#/images/#/labels":
				return labelItem(a, ids.get(1), params);
			case "GET users/#/images/#/metatags":
				item(a, ids.get(1));
				return a.tags.containsKey(ids.get(1)) ? a.tags.get(ids.get(1)) : new MetaTags();
			case "POST users/#/share":
				return share(a, params);
			default:
				throw new ApiException(404, "Not found");
		}
	}

	// users and sign-in

	private Skeleton signIn(Map<String, String> params) throws ApiException {
		String email = required(params, "email");
		String password = required(params, "password");
		for (Account a : accounts.values()) {
			if (a.user.email.equalsIgnoreCase(email)) {
				if (password.equals(a.newPassword)) {
					a.password = a.newPassword;
					a.newPassword = null;
				}
				if (password.equals(a.password)) return signedIn(a, params);
			}
		}
		throw new ApiException(StatusResponseHandler.STATUS_USER_NO_MATCH, "E-mail and password do not match");
	}

	/**
	 * The service's access token is not checked: the stand-in has no such service to ask.
	 */
	private Skeleton serviceSignIn(Map<String, String> params) throws ApiException {
		String serviceName = required(params, "serviceName");
		String serviceUserId = required(params, "serviceUserId");
		for (Account a : accounts.values()) {
			for (Service service : a.user.services) {
				if (service.serviceName.equals(serviceName) && service.serviceUserId.equals(serviceUserId)) {
					return signedIn(a, params);
				}
			}
		}
		throw new ApiException(StatusResponseHandler.STATUS_UNKNOWN_USER, "No user with that " + serviceName + " account");
	}

	private Skeleton signUp(Map<String, String> params) throws ApiException {
		String email = required(params, "email");
		String password = required(params, "password");
		String firstName = required(params, "firstName");
		String lastName = required(params, "lastName");
		if (account(email) != null) {
			throw new ApiException(StatusResponseHandler.STATUS_ALREADY_USER, "The e-mail is already signed up");
		}
		Account a = new Account();
		a.user.userId = ++lastId;
		a.user.email = email;
		a.user.firstName = firstName;
		a.user.lastName = lastName;
		a.user.username = firstName + " " + lastName;
		a.user.devices = new ArrayList<Device>();
		a.user.services = new ArrayList<Service>();
		a.user.labels = new ArrayList<Label>();
		a.password = password;
		a.storage.totalSpace = TOTAL_SPACE;
		accounts.put(a.user.userId, a);
		return signedIn(a, params);
	}

	/**
	 * Mails a new password; the old one still works until the new one is used.
	 */
	private Map<String, String> resetPassword(Map<String, String> params) throws ApiException {
		String email = required(params, "email");
		Account a = account(email);
		if (a == null) throw new ApiException(StatusResponseHandler.STATUS_UNKNOWN_USER, "Unknown e-mail");
		a.newPassword = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		mail(a.user.email, "Your new password", "Hello " + a.user.firstName + ",\n\nyou can now sign in with this password: "
				+ a.newPassword + "\nUntil you do, your old password still works.");
		return Collections.singletonMap("email", a.user.email);
	}

	/**
	 * Registers the sign-in's device with the user, if new, and opens a session for it.
	 */
	private Skeleton signedIn(Account a, Map<String, String> params) {
		String clientId = params.containsKey("clientId") ? params.get("clientId") : "";
		Device device = null;
		for (Device d : a.user.devices) {
			if (d.clientId.equals(clientId)) device = d;
		}
		if (device == null) {
			device = new Device();
			device.deviceId = ++lastId;
			device.clientId = clientId;
			device.name = params.containsKey("deviceName") && params.get("deviceName").length() > 0 ? params.get("deviceName") : "Android";
			device.model = device.name;
			device.deviceType = "android";
			device.itemType = "device";
			a.user.devices.add(device);
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, new long[] { a.user.userId, device.deviceId });
		return skeleton(a, token);
	}

	private Account account(String email) {
		for (Account a : accounts.values()) {
			if (a.user.email.equalsIgnoreCase(email)) return a;
		}
		return null;
	}

	private Skeleton skeleton(Account a, String token) {
		Skeleton skeleton = new Skeleton();
		skeleton.accessToken = token;
		skeleton.user = a.user;
		skeleton.storage = storage(a);
		skeleton.sources = sources(a);
		return skeleton;
	}

	private Storage storage(Account a) {
		a.storage.usedSpace = 0;
		for (byte[] bytes : a.data.values()) {
			a.storage.usedSpace += bytes.length;
		}
		return a.storage;
	}

	/**
	 * The user's devices and linked services.
	 */
	private List<Source> sources(Account a) {
		List<Source> sources = new ArrayList<Source>();
		for (Device device : a.user.devices) {
			sources.add(source(device.deviceId, "device", device.name, device.model));
		}
		for (Service service : a.user.services) {
			sources.add(source(service.serviceId, "service", service.serviceName, service.fullName));
		}
		return sources;
	}

	private static Source source(long id, String type, String name, String description) {
		Source source = new Source();
		source.id = id;
		source.type = type;
		source.name = name;
		source.description = description;
		return source;
	}

	// services

	private User addService(Account a, Map<String, String> params) throws ApiException {
		String serviceName = required(params, "serviceName");
		String serviceUserId = required(params, "serviceUserId");
		Service service = null;
		for (Account other : accounts.values()) {
			for (Service s : other.user.services) {
				if (s.serviceName.equals(serviceName) && s.serviceUserId.equals(serviceUserId) && other != a) {
					throw new ApiException(StatusResponseHandler.STATUS_STORAGE_VIOLATION, "The account is linked to another user");
				}
			}
		}
		for (Service s : a.user.services) {
			if (s.serviceName.equals(serviceName)) service = s;
		}
		if (service == null) {
			service = new Service();
			service.serviceId = ++lastId;
			service.serviceName = serviceName;
			service.itemType = "service";
			a.user.services.add(service);
		}
		service.serviceUserId = serviceUserId;
		service.vanityName = params.get("vanityName");
		service.fullName = params.get("fullName");
		service.applicationId = params.get("applicationId");
		service.valid = true;
		return a.user;
	}

	private User deleteService(Account a, long serviceId) throws ApiException {
		for (Service service : a.user.services) {
			if (service.serviceId == serviceId) {
				a.user.services.remove(service);
				return a.user;
			}
		}
		throw new ApiException(404, "No such service");
	}

	// labels

	private Label addLabel(Account a, Map<String, String> params) throws ApiException {
		String name = required(params, "label");
		for (Label label : a.user.labels) {
			if (label.label.equalsIgnoreCase(name)) {
				throw new ApiException(StatusResponseHandler.STATUS_LABEL_ALREADY_EXISTS, "Label already exists");
			}
		}
		Label label = new Label();
		label.id = ++lastId;
		label.label = name;
		a.user.labels.add(label);
		return label;
	}

	private Label deleteLabel(Account a, long labelId) throws ApiException {
		for (Label label : a.user.labels) {
			if (label.id == labelId) {
				a.user.labels.remove(label);
				for (Item item : a.items.values()) {
					long[] labels = Arrays.stream(item.labels).filter(id -> id != labelId).toArray();
					if (labels.length != item.labels.length) {
						item.labels = labels;
						touch(a, item);
					}
				}
				return label;
			}
		}
		throw new ApiException(404, "No such label");
	}

	/**
	 * The item's labels and the given ones, which must be the user's.
	 */
	private static long[] addLabels(Account a, long[] labels, long[] add) throws ApiException {
		Set<Long> all = new LinkedHashSet<Long>();
		for (long id : labels) {
			all.add(id);
		}
		for (long id : add) {
			boolean known = false;
			for (Label label : a.user.labels) {
				known |= label.id == id;
			}
			if (!known) throw new ApiException(404, "No such label: " + id);
			all.add(id);
		}
		return all.stream().mapToLong(Long::longValue).toArray();
	}

	// items

	private Item item(Account a, long itemId) throws ApiException {
		Item item = a.items.get(itemId);
		if (item == null) throw new ApiException(404, "No such item");
		return item;
	}

	private Item liveItem(Account a, long itemId) throws ApiException {
		Item item = item(a, itemId);
		if (item.deleted) throw new ApiException(404, "The item is deleted");
		return item;
	}

	private static void touch(Account a, Item item) {
		item.revision = ++a.storage.headRevision;
		item.modified = System.currentTimeMillis();
	}

	/**
	 * Creates an item for each upload, or takes the user's item with the same fingerprint, and
	 * adds the upload's labels and the device as its source.
	 */
	private List<Upload> postMeta(Account a, long deviceId, byte[] body) throws ApiException {
		Upload[] uploads;
		try {
			uploads = gson.fromJson(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("uploads"),
					Upload[].class);
		}
		catch (RuntimeException e) {
			throw new ApiException(400, "Bad uploads: " + e.getMessage());
		}
		if (uploads == null) throw new ApiException(400, "No uploads");

		List<Upload> result = new ArrayList<Upload>();
		for (Upload upload : uploads) {
			Item in = upload.item;
			if (in == null) throw new ApiException(400, "Upload without item");
			Item item = null;
			for (Item i : a.items.values()) {
				if (!i.deleted && in.fingerprint != null && in.fingerprint.value != null && i.fingerprint != null
						&& in.fingerprint.value.equals(i.fingerprint.value)) item = i;
			}
			if (item == null) {
				item = new Item();
				item.itemId = ++lastId;
				item.ownerId = a.user.userId;
				item.type = "image";
				item.contentType = in.contentType != null ? in.contentType : "image/jpeg";
				item.caption = in.caption;
				item.width = in.width;
				item.height = in.height;
				item.size = in.size;
				item.created = in.created;
				item.fingerprint = in.fingerprint;
				item.labels = new long[0];
				item.sources = new SourceRef[0];
				item.likes = new Like[0];
				item.comments = new Comment[0];
				a.items.put(item.itemId, item);
			}
			item.labels = addLabels(a, item.labels, in.labels != null ? in.labels : new long[0]);
			boolean known = false;
			for (SourceRef ref : item.sources) {
				known |= ref.sourceId == deviceId && String.valueOf(ref.sourceItemId).equals(upload.sourceItemId);
			}
			if (!known) {
				SourceRef ref = new SourceRef();
				ref.sourceId = deviceId;
				ref.sourceItemId = upload.sourceItemId;
				item.sources = Arrays.copyOf(item.sources, item.sources.length + 1);
				item.sources[item.sources.length - 1] = ref;
			}
			touch(a, item);

			Upload out = new Upload();
			out.sourceItemId = upload.sourceItemId;
			out.item = item;
			result.add(out);
		}
		return result;
	}

	/**
	 * The items whose revision lies in (minRevision, maxRevision], at most PAGE_SIZE of them;
	 * maxRevision is lowered to the last one sent when there are more.
	 */
	private Revision revisions(Account a, Map<String, String> params) throws ApiException {
		long min = params.containsKey("minRevision") ? number(params.get("minRevision")) : 0;
		long max = params.containsKey("maxRevision") ? number(params.get("maxRevision")) : a.storage.headRevision;
		List<Item> items = new ArrayList<Item>();
		for (Item item : a.items.values()) {
			if (item.revision > min && item.revision <= max) items.add(item);
		}
		items.sort(Comparator.comparingLong(item -> item.revision));
		if (items.size() > PAGE_SIZE) {
			items = items.subList(0, PAGE_SIZE);
			max = items.get(PAGE_SIZE - 1).revision;
		}
		Revision revision = new Revision();
		revision.minRevision = min;
		revision.maxRevision = max;
		revision.items = items.toArray(new Item[0]);
		revision.storage = storage(a);
		return revision;
	}

	private Item deleteItem(Account a, long itemId) throws ApiException {
		Item item = item(a, itemId);
		if (!item.deleted) {
			item.deleted = true;
			item.labels = new long[0];
			a.data.remove(itemId);
			a.tags.remove(itemId);
			touch(a, item);
		}
		return item;
	}

	/**
	 * Stores the "data" part as the item's file and reads the camera from its EXIF.
	 */
	private Item uploadRaw(Account a, long itemId, String contentType, byte[] body) throws ApiException {
		Item item = liveItem(a, itemId);
		byte[] bytes = contentType != null && contentType.startsWith("multipart/form-data") ? part(body, contentType, "data") : null;
		if (bytes == null) throw new ApiException(400, "No data part");
		a.data.put(itemId, bytes);
		a.tags.put(itemId, camera(bytes));
		item.size = bytes.length;
		item.uploadedSize = bytes.length;
		item.uploaded = System.currentTimeMillis();
		touch(a, item);
		return item;
	}

	private Raw raw(Account a, long itemId) throws ApiException {
		Item item = liveItem(a, itemId);
		if (!a.data.containsKey(itemId)) throw new ApiException(404, "The item's file is not uploaded");
		return new Raw(item.contentType, a.data.get(itemId));
	}

	private Item labelItem(Account a, long itemId, Map<String, String> params) throws ApiException {
		Item item = liveItem(a, itemId);
		item.labels = addLabels(a, item.labels, ids(required(params, "labels")));
		touch(a, item);
		return item;
	}

	private static MetaTags camera(byte[] bytes) {
		MetaTags tags = new MetaTags();
		try {
			ExifIFD0Directory exif = ImageMetadataReader.readMetadata(new ByteArrayInputStream(bytes))
					.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (exif != null) {
				tags.make = exif.getString(ExifIFD0Directory.TAG_MAKE);
				tags.model = exif.getString(ExifIFD0Directory.TAG_MODEL);
			}
		}
		catch (Exception e) {
			// not an image with metadata: no camera
		}
		return tags;
	}

	// sharing and mail

	/**
	 * Mails the recipient a link to each item; the links need no token.
	 */
	private Map<String, Object> share(Account a, Map<String, String> params) throws ApiException {
		if (!"email".equals(required(params, "type"))) throw new ApiException(400, "Unknown way to share");
		String to = required(params, "to");
		long[] items = ids(required(params, "items"));
		for (long itemId : items) {
			liveItem(a, itemId);
		}
		// under 2^59, so at most 18 digits, as numeric path segments are
		long shareId = random.nextLong() >>> 5;
		long[] share = new long[items.length + 1];
		share[0] = a.user.userId;
		System.arraycopy(items, 0, share, 1, items.length);
		shares.put(shareId, share);

		List<String> links = new ArrayList<String>();
		for (long itemId : items) {
			links.add(getBaseUrl() + "shares/" + shareId + "/" + itemId);
		}
		mail(to, a.user.username + " shared " + items.length + " photo(s) with you", String.join("\n", links));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("to", to);
		result.put("links", links);
		return result;
	}

	private Raw shared(long shareId, long itemId) throws ApiException {
		long[] share = shares.get(shareId);
		if (share == null || Arrays.stream(share, 1, share.length).noneMatch(id -> id == itemId)) {
			throw new ApiException(404, "Not shared");
		}
		return raw(accounts.get(share[0]), itemId);
	}

	private void mail(String to, String subject, String body) {
		Mail mail = new Mail(to, subject, body);
		mails.add(mail);
		String file = System.getProperty(MAIL_FILE_PROPERTY);
		if (file != null) {
			try {
				Files.write(Paths.get(file), mail.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// request and answer

	private static String required(Map<String, String> params, String name) throws ApiException {
		String value = params.get(name);
		if (value == null || value.length() == 0) throw new ApiException(400, "Missing " + name);
		return value;
	}

	private static long number(String value) throws ApiException {
		try {
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e) {
			throw new ApiException(400, "Not a number: " + value);
		}
	}

	private static long[] ids(String list) throws ApiException {
		String[] parts = list.split(",");
		long[] ids = new long[parts.length];
		for (int i = 0; i < parts.length; i++) {
			ids[i] = number(parts[i]);
		}
		return ids;
	}

	private static void form(String encoded, Map<String, String> params) {
		if (encoded == null || encoded.isEmpty()) return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/**
	 * The content of the multipart/form-data part with the given name, or null.
	 */
	private static byte[] part(byte[] body, String contentType, String name) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// With a line break in front, every delimiter reads the same, the first one too.
		byte[] b = new byte[body.length + 2];
		b[0] = '\r';
		b[1] = '\n';
		System.arraycopy(body, 0, b, 2, body.length);

		int at = indexOf(b, delimiter, 0);
		while (at >= 0) {
			int headers = at + delimiter.length + 2;
			int content = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
			if (content < 0) return null;
			int next = indexOf(b, delimiter, content + 4);
			if (next < 0) return null;
			String partHeaders = new String(b, headers, content - headers, StandardCharsets.ISO_8859_1);
			if (partHeaders.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(b, content + 4, next);
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] b, byte[] find, int from) {
		outer: for (int i = from; i <= b.length - find.length; i++) {
			for (int j = 0; j < find.length; j++) {
				if (b[i + j] != find[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private void reply(HttpExchange exchange, int status, String msg, JsonElement data) throws IOException {
		JsonObject envelope = new JsonObject();
		envelope.addProperty("version", VERSION);
		envelope.addProperty("status", status);
		envelope.addProperty("msg", msg);
		if (data != null) envelope.add("data", data);
		send(exchange, status, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
