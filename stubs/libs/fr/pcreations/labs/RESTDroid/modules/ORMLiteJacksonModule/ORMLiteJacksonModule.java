/*
 * Stand-in for the RESTDroid library (not served by any registry), written from this app's calls.
 */
package fr.pcreations.labs.RESTDroid.modules.ORMLiteJacksonModule;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.DatabaseTable;

import fr.pcreations.labs.RESTDroid.core.Module;
import fr.pcreations.labs.RESTDroid.core.Persistable;
import fr.pcreations.labs.RESTDroid.core.Resource;
import fr.pcreations.labs.RESTDroid.core.ResourceRepresentation;
import fr.pcreations.labs.RESTDroid.core.ResourcesList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Parses answers with Jackson and stores them through each class's own ORMLite DAO. The resource a
 * POST sent, or else one already stored under the same id, is updated in place, so the columns the
 * JSON does not carry keep their values.
 */
public class ORMLiteJacksonModule implements Module {

	private final OrmLiteSqliteOpenHelper helper;

	public ORMLiteJacksonModule(OrmLiteSqliteOpenHelper helper) {
		this.helper = helper;
	}

	@Override
	public byte[] serialize(Resource resource) throws Exception {
		return SimpleJacksonParser.MAPPER.writeValueAsBytes(resource);
	}

	@Override
	public Resource parseAndPersist(Class<? extends Resource> resourceClass, byte[] body, Resource posted) throws Exception {
		JsonNode tree = SimpleJacksonParser.MAPPER.readTree(body);
		if (ResourcesList.class.isAssignableFrom(resourceClass)) {
			ResourcesList list = (ResourcesList) resourceClass.getDeclaredConstructor().newInstance();
			JavaType listType = SimpleJacksonParser.MAPPER.constructType(resourceClass);
			JavaType elementType = listType.getContentType();
			JsonNode items = tree;
			if (!tree.isArray()) {
				// a list under a root key: the first array in the object
				elementType = elementType.getContentType();
				items = null;
				for (Iterator<JsonNode> it = tree.elements(); it.hasNext() && items == null;) {
					JsonNode node = it.next();
					if (node.isArray()) {
						items = node;
					}
				}
			}
			List<ResourceRepresentation<?>> elements = new ArrayList<ResourceRepresentation<?>>();
			if (items != null) {
				for (JsonNode item : items) {
					elements.add((ResourceRepresentation<?>) parseOne(elementType.getRawClass(), item, null));
				}
			}
			list.setResourcesList(elements);
			return list;
		}
		return parseOne(resourceClass, tree, posted);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Resource parseOne(Class<?> type, JsonNode node, Resource posted) throws Exception {
		Persistable dao = null;
		if (type.isAnnotationPresent(DatabaseTable.class)) {
			dao = (Persistable) DaoManager.createDao(helper.getConnectionSource(), type);
		}
		Object stored = posted;
		String idProperty = idProperty(type);
		if (stored == null && dao != null && idProperty != null && node.hasNonNull(idProperty)) {
			stored = dao.findById(node.get(idProperty).asInt());
		}
		Object parsed = stored != null
				? SimpleJacksonParser.MAPPER.readerForUpdating(stored).readValue(node)
				: SimpleJacksonParser.MAPPER.treeToValue(node, type);
		if (dao != null) {
			dao.updateOrCreate((Resource) parsed);
		}
		return (Resource) parsed;
	}

	/** The JSON name of the property that carries the row id, if the JSON carries it. */
	private static String idProperty(Class<?> type) {
		BeanDescription description = SimpleJacksonParser.MAPPER.getDeserializationConfig()
				.introspect(SimpleJacksonParser.MAPPER.constructType(type));
		String fromSetter = null;
		for (BeanPropertyDefinition property : description.findProperties()) {
			if (property.hasField() && property.getField().getName().equals("_id")) {
				return property.getName();
			}
			if (property.hasSetter() && property.getSetter().getName().equals("setId")) {
				fromSetter = property.getName();
			}
		}
		return fromSetter;
	}
}
