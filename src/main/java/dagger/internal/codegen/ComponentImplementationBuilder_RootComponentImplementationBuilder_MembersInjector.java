/*
 * Injects the eleven dependency fields into an existing RootComponentImplementationBuilder that
 * the caller created. It holds one provider per field. In injectMembers, it passes each provider's
 * value to the matching static inject method of ComponentImplementationBuilder_MembersInjector, so
 * the base injector and the root builder's factory share the same field assignments. Those methods
 * cast the target to ComponentImplementationBuilder, which requires
 * RootComponentImplementationBuilder to be a subtype of it. Unlike the factory, this injector
 * creates no instance.
 */
package dagger.internal.codegen;

import dagger.MembersInjector;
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
 * Suppresses unchecked, raw-type and Kotlin-internal warnings class-wide; behavior is unaffected.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ComponentImplementationBuilder_RootComponentImplementationBuilder_MembersInjector implements MembersInjector<RootComponentImplementationBuilder> {
  // Each provider field is read only inside injectMembers, once per call.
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

  // Stores the providers without reading them, so no dependency is resolved and no null provider
  // is rejected until injection.
  public ComponentImplementationBuilder_RootComponentImplementationBuilder_MembersInjector(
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

  // Static counterpart of the constructor with the same parameter order, returned as a
  // MembersInjector so callers use only injectMembers.
  public static MembersInjector<RootComponentImplementationBuilder> create(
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
    return new ComponentImplementationBuilder_RootComponentImplementationBuilder_MembersInjector(graphProvider, bindingExpressionsProvider, componentRequirementExpressionsProvider, componentImplementationProvider, componentCreatorImplementationFactoryProvider, typesProvider, elementsProvider, compilerOptionsProvider, componentImplementationFactoryProvider, topLevelImplementationComponentProvider, metadataUtilProvider);
  }

  // Overwrites whatever the fields already hold, so calling this twice on one instance reassigns
  // all eleven with fresh provider results. The order matches the factory's get, so both paths
  // fill the fields the same way.
  @Override
  public void injectMembers(RootComponentImplementationBuilder instance) {
    // The base inject methods accept the target as Object, so the root instance is passed without
    // a cast here; the cast happens inside and succeeds only for a ComponentImplementationBuilder
    // subtype.
    ComponentImplementationBuilder_MembersInjector.injectGraph(instance, graphProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectBindingExpressions(instance, bindingExpressionsProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectComponentRequirementExpressions(instance, componentRequirementExpressionsProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectComponentImplementation(instance, componentImplementationProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectComponentCreatorImplementationFactory(instance, componentCreatorImplementationFactoryProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectTypes(instance, typesProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectElements(instance, elementsProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectCompilerOptions(instance, compilerOptionsProvider.get());
    // This inject method and the next cast the provided value itself, so a wrongly typed value
    // fails with ClassCastException at this step, after the earlier fields are already set.
    ComponentImplementationBuilder_MembersInjector.injectComponentImplementationFactory(instance, componentImplementationFactoryProvider.get());
    ComponentImplementationBuilder_MembersInjector.injectTopLevelImplementationComponent(instance, topLevelImplementationComponentProvider.get());
    // After this last assignment returns, every field of the instance holds a value from its
    // provider.
    ComponentImplementationBuilder_MembersInjector.injectMetadataUtil(instance, metadataUtilProvider.get());
  }
}
