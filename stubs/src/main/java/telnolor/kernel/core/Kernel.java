package telnolor.kernel.core;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.github.classgraph.ClassGraph;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;

/**
 * Stand-in for the XMPP server's bean kernel, one a node. Registering a bean creates it, then the
 * active beans whose parent is its class or a supertype of it; after each registration every
 * bean's {@link Inject} fields are filled again.
 */
public class Kernel {

	// Every @Bean class of the telnolor packages, found once for all kernels.
	private static final List<Class<?>> BEAN_CLASSES = findBeanClasses();

	private final Map<String, Object> beans = new ConcurrentHashMap<>();

	public BeanBuilder registerBean(Class<?> beanClass) {
		var bean = beanClass.getAnnotation(Bean.class);
		return new BeanBuilder(bean.name(), beanClass, bean.active());
	}

	public BeanBuilder registerBean(String name) {
		return new BeanBuilder(name, null, true);
	}

	/**
	 * A class that no registered bean has gives null in this stub, where the XMPP server's kernel
	 * throws instead of returning.
	 */
	public <T> T getInstance(Class<T> beanClass) {
		return beans.values().stream().filter(beanClass::isInstance).map(beanClass::cast).findFirst().orElse(null);
	}

	public Object getInstance(String name) {
		return beans.get(name);
	}

	private void registerChildren(Object parent) {
		// One name holds one bean: of two classes with the same name, the more specific parent wins.
		var children = new HashMap<String, Class<?>>();
		for (var beanClass : BEAN_CLASSES) {
			var bean = beanClass.getAnnotation(Bean.class);
			if (bean.active() && bean.parent().isInstance(parent)) {
				children.merge(bean.name(), beanClass,
							   (chosen, other) -> chosen.getAnnotation(Bean.class).parent().isAssignableFrom(bean.parent())
												  ? other
												  : chosen);
			}
		}
		children.values().forEach(beanClass -> registerBean(beanClass).exec());
	}

	private void inject(Object bean) {
		for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				var inject = field.getAnnotation(Inject.class);
				var value = inject == null ? null : inject.bean().isEmpty() ? beanOfType(field) : beans.get(inject.bean());
				// A field whose bean is not found is left as it is and nullAllowed is never read,
				// whereas the XMPP server's kernel fails when it cannot fill a dependency that
				// does not allow null.
				if (value != null) {
					set(bean, field, value);
				}
			}
		}
	}

	private Object beanOfType(Field field) {
		if (field.getType() != List.class) {
			return getInstance(field.getType());
		}
		var type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
		return beans.values().stream().filter(type::isInstance).distinct().toList();
	}

	private static void set(Object bean, Field field, Object value) {
		// Through the field's setter where there is one.
		var name = field.getName();
		try {
			try {
				bean.getClass()
						.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), field.getType())
						.invoke(bean, value);
			} catch (NoSuchMethodException e) {
				field.setAccessible(true);
				field.set(bean, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot inject " + name + " of " + bean.getClass(), e);
		}
	}

	private static List<Class<?>> findBeanClasses() {
		try (var scan = new ClassGraph().enableAnnotationInfo().acceptPackages("telnolor").scan()) {
			return scan.getClassesWithAnnotation(Bean.class).loadClasses();
		}
	}

	public class BeanBuilder {

		private final String name;
		private final Class<?> beanClass;
		private boolean active;
		private Object instance;

		private BeanBuilder(String name, Class<?> beanClass, boolean active) {
			this.name = name;
			this.beanClass = beanClass;
			this.active = active;
		}

		public BeanBuilder setActive(boolean active) {
			this.active = active;
			return this;
		}

		public BeanBuilder asInstance(Object instance) {
			this.instance = instance;
			return this;
		}

		public void exec() {
			if (!active) {
				return;
			}
			try {
				var bean = instance != null ? instance : beanClass.getDeclaredConstructor().newInstance();
				beans.put(name, bean);
				if (bean instanceof RegistrarBean registrar) {
					beans.put("service", bean);
					inject(bean);
					registrar.register(Kernel.this);
				}
				registerChildren(bean);
				beans.values().forEach(Kernel.this::inject);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create bean " + name, e);
			}
		}
	}
}
