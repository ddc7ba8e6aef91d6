/*
 * Fills the eleven dependency fields of a ComponentImplementationBuilder by assigning them
 * directly. The constructor or create stores one Provider per field. Later, injectMembers calls
 * each provider's get once and passes the value to a matching static inject method. That method
 * casts the target to ComponentImplementationBuilder and writes the field. The static inject
 * methods take the target as Object, and the root builder's factory and members injector in this
 * package also call them directly. No provider is read before injectMembers runs, so the injected
 * values reflect what the providers return at injection time, not at construction time.
 */
package dagger.internal.codegen;

import dagger.MembersInjector;
import dagger.internal.codegen.binding.BindingGraph;
import dagger.internal.codegen.compileroption.CompilerOptions;
import dagger.internal.codegen.kotlin.KotlinMetadataUtil;
import dagger.internal.codegen.langmodel.DaggerElements;
import dagger.internal.codegen.langmodel.DaggerTypes;
import dagger.internal.codegen.writing.ComponentBindingExpressions;
import dagger.internal.codegen.writing.ComponentImplementation;
import dagger.internal.codegen.writing.ComponentRequirementExpressions;

import javax.inject.Provider;

/**
 * These suppressions silence unchecked and raw-type warnings and two Kotlin-internal inspections
 * for the whole class; they do not change what the code does.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ComponentImplementationBuilder_MembersInjector implements MembersInjector<ComponentImplementationBuilder> {
  // Supplies the value for the builder's graph field; like every provider field here, it is only
  // read inside injectMembers.
  private final Provider<BindingGraph> graphProvider;

  private final Provider<ComponentBindingExpressions> bindingExpressionsProvider;

  private final Provider<ComponentRequirementExpressions> componentRequirementExpressionsProvider;

  private final Provider<ComponentImplementation> componentImplementationProvider;

  private final Provider<ComponentCreatorImplementationFactory> componentCreatorImplementationFactoryProvider;

  private final Provider<DaggerTypes> typesProvider;

  private final Provider<DaggerElements> elementsProvider;

  private final Provider<CompilerOptions> compilerOptionsProvider;

  private final Provider<ComponentImplementationFactory> componentImplementationFactoryProvider;

  private final Provider<TopLevelImplementationComponent> topLevelImplementationComponentProvider;

  private final Provider<KotlinMetadataUtil> metadataUtilProvider;

  // Only stores the providers. A null provider is not detected here and would fail with a
  // NullPointerException at its get call during injectMembers.
  public ComponentImplementationBuilder_MembersInjector(
      Provider<BindingGraph> graphProvider,
      Provider<ComponentBindingExpressions> bindingExpressionsProvider,
      Provider<ComponentRequirementExpressions> componentRequirementExpressionsProvider,
      Provider<ComponentImplementation> componentImplementationProvider,
      Provider<ComponentCreatorImplementationFactory> componentCreatorImplementationFactoryProvider,
      Provider<DaggerTypes> typesProvider,
      Provider<DaggerElements> elementsProvider,
      Provider<CompilerOptions> compilerOptionsProvider,
      Provider<ComponentImplementationFactory> componentImplementationFactoryProvider,
      Provider<TopLevelImplementationComponent> topLevelImplementationComponentProvider,
      Provider<KotlinMetadataUtil> metadataUtilProvider) {
    this.graphProvider = graphProvider;
    this.bindingExpressionsProvider = bindingExpressionsProvider;
    this.componentRequirementExpressionsProvider = componentRequirementExpressionsProvider;
    this.componentImplementationProvider = componentImplementationProvider;
    this.componentCreatorImplementationFactoryProvider = componentCreatorImplementationFactoryProvider;
    this.typesProvider = typesProvider;
    this.elementsProvider = elementsProvider;
    this.compilerOptionsProvider = compilerOptionsProvider;
    this.componentImplementationFactoryProvider = componentImplementationFactoryProvider;
    this.topLevelImplementationComponentProvider = topLevelImplementationComponentProvider;
    this.metadataUtilProvider = metadataUtilProvider;
  }

  // Static counterpart of the constructor, with the same parameter order and no extra checks; the
  // result is typed as MembersInjector, so callers see only injectMembers.
  public static MembersInjector<ComponentImplementationBuilder> create(
      Provider<BindingGraph> graphProvider,
      Provider<ComponentBindingExpressions> bindingExpressionsProvider,
      Provider<ComponentRequirementExpressions> componentRequirementExpressionsProvider,
      Provider<ComponentImplementation> componentImplementationProvider,
      Provider<ComponentCreatorImplementationFactory> componentCreatorImplementationFactoryProvider,
      Provider<DaggerTypes> typesProvider,
      Provider<DaggerElements> elementsProvider,
      Provider<CompilerOptions> compilerOptionsProvider,
      Provider<ComponentImplementationFactory> componentImplementationFactoryProvider,
      Provider<TopLevelImplementationComponent> topLevelImplementationComponentProvider,
      Provider<KotlinMetadataUtil> metadataUtilProvider) {
    return new ComponentImplementationBuilder_MembersInjector(graphProvider, bindingExpressionsProvider, componentRequirementExpressionsProvider, componentImplementationProvider, componentCreatorImplementationFactoryProvider, typesProvider, elementsProvider, compilerOptionsProvider, componentImplementationFactoryProvider, topLevelImplementationComponentProvider, metadataUtilProvider);
  }

  // Each call reads every provider, so injecting two instances calls each get twice; whether both
  // instances then share an object depends on the provider. Fields are set in declaration order.
  // If a get throws, the fields already set keep their new values and the later ones are left
  // untouched.
  @Override
  public void injectMembers(ComponentImplementationBuilder instance) {
    injectGraph(instance, graphProvider.get());
    injectBindingExpressions(instance, bindingExpressionsProvider.get());
    injectComponentRequirementExpressions(instance, componentRequirementExpressionsProvider.get());
    injectComponentImplementation(instance, componentImplementationProvider.get());
    injectComponentCreatorImplementationFactory(instance, componentCreatorImplementationFactoryProvider.get());
    injectTypes(instance, typesProvider.get());
    injectElements(instance, elementsProvider.get());
    injectCompilerOptions(instance, compilerOptionsProvider.get());
    injectComponentImplementationFactory(instance, componentImplementationFactoryProvider.get());
    injectTopLevelImplementationComponent(instance, topLevelImplementationComponentProvider.get());
    injectMetadataUtil(instance, metadataUtilProvider.get());
  }

  // The cast means an object that is not a ComponentImplementationBuilder, or a subtype of it,
  // throws ClassCastException before anything is assigned. The field is written from another
  // class, so it must stay accessible within this package.
  public static void injectGraph(Object instance, BindingGraph graph) {
    ((ComponentImplementationBuilder) instance).graph = graph;
  }

  public static void injectBindingExpressions(Object instance,
      ComponentBindingExpressions bindingExpressions) {
    ((ComponentImplementationBuilder) instance).bindingExpressions = bindingExpressions;
  }

  public static void injectComponentRequirementExpressions(Object instance,
      ComponentRequirementExpressions componentRequirementExpressions) {
    ((ComponentImplementationBuilder) instance).componentRequirementExpressions = componentRequirementExpressions;
  }

  public static void injectComponentImplementation(Object instance,
      ComponentImplementation componentImplementation) {
    ((ComponentImplementationBuilder) instance).componentImplementation = componentImplementation;
  }

  public static void injectComponentCreatorImplementationFactory(Object instance,
      ComponentCreatorImplementationFactory componentCreatorImplementationFactory) {
    ((ComponentImplementationBuilder) instance).componentCreatorImplementationFactory = componentCreatorImplementationFactory;
  }

  // A null from the provider is stored as is, because none of these inject methods checks for
  // null.
  public static void injectTypes(Object instance, DaggerTypes types) {
    ((ComponentImplementationBuilder) instance).types = types;
  }

  public static void injectElements(Object instance, DaggerElements elements) {
    ((ComponentImplementationBuilder) instance).elements = elements;
  }

  public static void injectCompilerOptions(Object instance, CompilerOptions compilerOptions) {
    ((ComponentImplementationBuilder) instance).compilerOptions = compilerOptions;
  }

  // Unlike most inject methods here, the value parameter is typed Object and cast when assigned. A
  // value of the wrong type therefore passes the call itself but fails with ClassCastException
  // inside it.
  public static void injectComponentImplementationFactory(Object instance,
      Object componentImplementationFactory) {
    ((ComponentImplementationBuilder) instance).componentImplementationFactory = (ComponentImplementationFactory) componentImplementationFactory;
  }

  // Same Object-typed value and cast as injectComponentImplementationFactory, here to
  // TopLevelImplementationComponent.
  public static void injectTopLevelImplementationComponent(Object instance,
      Object topLevelImplementationComponent) {
    ((ComponentImplementationBuilder) instance).topLevelImplementationComponent = (TopLevelImplementationComponent) topLevelImplementationComponent;
  }

  // Last field set by injectMembers, so after this call returns without an exception, all eleven
  // fields hold provider values.
  public static void injectMetadataUtil(Object instance, KotlinMetadataUtil metadataUtil) {
    ((ComponentImplementationBuilder) instance).metadataUtil = metadataUtil;
  }
}
