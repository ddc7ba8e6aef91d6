/*
 * Builds RootComponentImplementationBuilder objects ready for use. get creates one through the
 * no-argument constructor and then fills its eleven dependency fields using the static inject
 * methods of ComponentImplementationBuilder_MembersInjector. The eleven providers are kept from
 * construction, and get reads each of them once, in the same order injectMembers uses. Those
 * inject methods cast the target to ComponentImplementationBuilder, so this works only while
 * RootComponentImplementationBuilder is a subtype of it. Every get returns a new instance; nothing
 * is cached here.
 */
package dagger.internal.codegen;

import dagger.internal.Factory;
import dagger.internal.codegen.ComponentImplementationBuilder.RootComponentImplementationBuilder;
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
 * Suppresses unchecked, raw-type and Kotlin-internal warnings for the class without changing
 * behavior.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ComponentImplementationBuilder_RootComponentImplementationBuilder_Factory implements Factory<RootComponentImplementationBuilder> {
  // One provider per field of the built object; each is called once for every get.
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

  // Stores the providers without calling them, so building the factory resolves no dependency and
  // does not reject null providers.
  public ComponentImplementationBuilder_RootComponentImplementationBuilder_Factory(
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

  // For example, calling get twice yields two distinct builders and calls each provider's get
  // twice, once per builder. If any provider throws, the partly filled instance is discarded and
  // the exception propagates to the caller.
  @Override
  public RootComponentImplementationBuilder get() {
    // The object is constructed first so the inject methods have a target; the constructor
    // receives no dependencies, so every field is unset until the following lines run.
    RootComponentImplementationBuilder instance = newInstance();
    ComponentImplementationBuilder_MembersInjector.injectGraph(instance, graphProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectBindingExpressions(instance, bindingExpressionsProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectComponentRequirementExpressions(instance, componentRequirementExpressionsProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectComponentImplementation(instance, componentImplementationProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectComponentCreatorImplementationFactory(instance, componentCreatorImplementationFactoryProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectTypes(instance, typesProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectElements(instance, elementsProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectCompilerOptions(instance, compilerOptionsProvider.get());
    // This inject method and the next take the value as Object and cast it, so a provider
    // returning the wrong type fails here rather than at compile time.
    ComponentImplementationBuilder_MembersInjector.injectComponentImplementationFactory(instance, componentImplementationFactoryProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectTopLevelImplementationComponent(instance, topLevelImplementationComponentProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectMetadataUtil(instance, metadataUtilProvider.get());
    // Returned only after all eleven fields have been assigned.
    return instance;
  }

  // Static counterpart of the constructor with the same parameter order; it adds no validation.
  public static ComponentImplementationBuilder_RootComponentImplementationBuilder_Factory create(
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
    return new ComponentImplementationBuilder_RootComponentImplementationBuilder_Factory(graphProvider, bindingExpressionsProvider, componentRequirementExpressionsProvider, componentImplementationProvider, componentCreatorImplementationFactoryProvider, typesProvider, elementsProvider, compilerOptionsProvider, componentImplementationFactoryProvider, topLevelImplementationComponentProvider, metadataUtilProvider);
  }

  // Gives callers a bare instance with no injection; its fields stay unset until assigned through
  // the inject methods or a members injector.
  public static RootComponentImplementationBuilder newInstance() {
    return new RootComponentImplementationBuilder();
  }
}
